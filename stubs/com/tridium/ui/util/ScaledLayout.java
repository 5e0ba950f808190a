// Stand-in for the UI toolkit's scaled layout helper (com.tridium.ui.util.ScaledLayout): how a
// view of one size is scaled and placed into an area of another, by a scale mode (none, fit, fit
// keeping the ratio, fit the width, fit the height), bounded by minimum and maximum factors (0 for
// none) and aligned.
package com.tridium.ui.util;

import javax.baja.gx.BSize;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScaleMode;
import javax.baja.ui.enums.BValign;

public final class ScaledLayout
{
  public static ScaledLayout scale(BSize view, BSize area, BHalign halign, BValign valign,
                                   BScaleMode mode, double minFactor, double maxFactor)
  {
    double vw = view.width(), vh = view.height();
    double sx = vw == 0 ? 1 : area.width() / vw, sy = vh == 0 ? 1 : area.height() / vh;
    switch (mode.getOrdinal())
    {
      case BScaleMode.FIT: break;
      case BScaleMode.FIT_RATIO: sx = sy = Math.min(sx, sy); break;
      case BScaleMode.FIT_WIDTH: sy = sx; break;
      case BScaleMode.FIT_HEIGHT: sx = sy; break;
      default: sx = sy = 1; break;
    }
    sx = bound(sx, minFactor, maxFactor);
    sy = bound(sy, minFactor, maxFactor);
    double w = vw * sx, h = vh * sy;
    double ox = halign == BHalign.center ? (area.width() - w) / 2 : halign == BHalign.right ? area.width() - w : 0;
    double oy = valign == BValign.center ? (area.height() - h) / 2 : valign == BValign.bottom ? area.height() - h : 0;
    return new ScaledLayout(sx, sy, ox, oy);
  }

  private static double bound(double f, double min, double max)
  {
    if (min > 0 && f < min) f = min;
    if (max > 0 && f > max) f = max;
    return f;
  }

  private ScaledLayout(double sx, double sy, double ox, double oy) { this.sx = sx; this.sy = sy; this.ox = ox; this.oy = oy; }

  public double getScaleX() { return sx; }
  public double getScaleY() { return sy; }
  public double getOffsetX() { return ox; }
  public double getOffsetY() { return oy; }

  private final double sx, sy, ox, oy;
}
