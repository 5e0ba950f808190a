// Stand-in for the graphics toolkit's colour helpers (com.tridium.gx.util.ColorUtil): colour
// conversions.
package com.tridium.gx.util;

import javax.baja.gx.BColor;

public final class ColorUtil
{
  private ColorUtil() {}

  /** Hue, saturation and brightness (each 0..1) of the colour. */
  public static double[] toHsb(BColor c)
  {
    float[] hsb = java.awt.Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
    return new double[] { hsb[0], hsb[1], hsb[2] };
  }
}
