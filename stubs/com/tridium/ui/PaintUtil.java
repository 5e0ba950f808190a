// Stand-in for the UI toolkit's paint helpers (com.tridium.ui.PaintUtil): the renderer is not
// rebuilt, so hatching draws plain diagonal strokes.
package com.tridium.ui;

import javax.baja.gx.Graphics;

public final class PaintUtil
{
  private PaintUtil() {}

  public static void fillHatched(Graphics g, double x, double y, double w, double h)
  {
    for (double d = 0; d < w + h; d += 4)
      g.strokeLine(x + Math.max(0, d - h), y + Math.min(h, d), x + Math.min(w, d), y + Math.max(0, d - w));
  }
}
