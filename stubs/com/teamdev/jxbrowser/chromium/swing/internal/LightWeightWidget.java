// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): the component of a lightweight view: the page as an image (blank here).
package com.teamdev.jxbrowser.chromium.swing.internal;

import java.awt.Image;
import java.awt.image.BufferedImage;

public class LightWeightWidget extends Widget
{
  /** The page as drawn: a blank image of the size of the widget. */
  public Image getImage() { return new BufferedImage(Math.max(1, getWidth()), Math.max(1, getHeight()), BufferedImage.TYPE_INT_ARGB); }

  public double getDeviceScaleFactor() { return 1.0; }
}
