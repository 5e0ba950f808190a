/*
 * Outputs the largest of up to four numeric inputs, ignoring any whose status is not valid. It
 * supplies the four-argument calculate and minInputs hooks for BQuadMath.
 */
package com.tridium.kitControl.math;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Maximum
 *
 */
public class BMaximum
    extends BQuadMath
{
  /*----------------------------------------
   * Component
   *----------------------------------------*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMaximum.class);

///////////////////////////////////////////////////////////////
// Implementation
///////////////////////////////////////////////////////////////

  protected double calculate(BStatusNumeric a, BStatusNumeric b, BStatusNumeric c, BStatusNumeric d)
  {
    // Starting at negative infinity lets any valid value replace it. If no input is valid,
    // negative infinity is returned.
    double result = Double.NEGATIVE_INFINITY;
    // Each input is checked on its own. With a = 3, b invalid, c = 7 and d = -2, the result is 7.
    // A valid NaN value makes Math.max return NaN.
    if (a.getStatus().isValid()) result = Math.max(result, a.getValue());
    if (b.getStatus().isValid()) result = Math.max(result, b.getValue());
    if (c.getStatus().isValid()) result = Math.max(result, c.getValue());
    if (d.getStatus().isValid()) result = Math.max(result, d.getValue());
    return result;
  }
  
  /**
   * Reports one as this block's minimum input count.
   */
  public int minInputs() { return 1; }
  
///////////////////////////////////////////////////////////////
// Icon
///////////////////////////////////////////////////////////////  

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("control/math/max.png");
}
