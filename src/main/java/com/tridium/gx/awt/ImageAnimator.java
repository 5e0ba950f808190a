/*
 * Supplies the current frame of an animated image and advances the frames.
 */
package com.tridium.gx.awt;

import java.awt.Image;

public interface ImageAnimator
{
  public Image getAnimatedImage();
  public boolean animate();
}
