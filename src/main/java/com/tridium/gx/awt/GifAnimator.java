/*
 * Picks GIF frames from elapsed ticks. animate() is polled: it moves to the frame for the current
 * time and tells the caller whether to repaint. getAnimatedImage() returns that frame.
 */
package com.tridium.gx.awt;

import java.awt.Image;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.sys.Clock;

class GifAnimator 
  implements ImageAnimator
{
////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////

  public Image getAnimatedImage()
  {
    return frames[currentFrame].image;
  }

  public boolean animate()
  {
    if (frames == null || frames.length == 1)
      return false;

    double age = (Clock.ticks() - firstDrawnTicks);

    // The first call starts the clock, so it sees age 0.
    if (firstDrawnTicks == 0)
    {
      firstDrawnTicks = Clock.ticks();
      age = 0;
    }

    // loop handling

    if ((loopCount != 0) && (Math.floor(age / duration) > loopCount))
    {
      currentFrame = frames.length - 1;
    }
    else
    {
      // Earlier frames' delays are subtracted to get the time into the current frame. Going past
      // its delay, or going negative after the cycle wraps, moves one frame on. With delays 100
      // and 200 and duration 300: age 150 moves frame 0 to 1, and age 320 gives 20-100, so frame 1
      // wraps to 0.
      double remainder = (age % duration);
      for (int i = 0; i < currentFrame; ++i)
        remainder -= frames[i].delay;

      if (remainder > frames[currentFrame].delay || remainder < 0)
        currentFrame = (currentFrame + 1) % frames.length;
    }

    // Check if we've changed frames
    if (currentFrame != lastFrame)
    {
      lastFrame = currentFrame;

      // note that this immediately returns and the repaint will happen later
      lastFrameChange = Clock.ticks();
      return true;
    }
    else
      // yes, this will cause the repainter to 'spin' waiting for new frames
      return (Clock.ticks() - lastFrameChange < animateDelay * 2) || lastFrameChange == 0;
  }

  static class Frame
  {
    Image image;
    int delay;
  }

  Frame[] frames;
  double loopCount;
  double duration;

  private long firstDrawnTicks;
  private long lastFrameChange = 0;
  private int currentFrame;
  private int lastFrame;

  private static long animateDelay = AccessController.doPrivileged((
    PrivilegedAction<Long>) () -> Long.getLong("bajaui.animateDelay", 100L));
}
