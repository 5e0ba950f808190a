/*
 * Outputs the smallest of up to four numeric inputs, ignoring any whose status is not valid. It
 * supplies the four-argument calculate and minInputs hooks for BQuadMath.
 */
package com.tridium.kitControl.math;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Minimum
 *
 */
public class BMinimum
    extends BQuadMath
{
  /*----------------------------------------
   * Component
   *----------------------------------------*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMinimum.class);

///////////////////////////////////////////////////////////////
// Implementation
///////////////////////////////////////////////////////////////

  protected double calculate(BStatusNumeric a, BStatusNumeric b, BStatusNumeric c, BStatusNumeric d)
  {
    // Starting at positive infinity lets any valid value replace it. If no input is valid,
    // positive infinity is returned.
    double result = Double.POSITIVE_INFINITY;
    // Each input is checked on its own. With a = 3, b invalid, c = 7 and d = -2, the result is -2.
    // A valid NaN value makes Math.min return NaN.
    if (a.getStatus().isValid()) result = Math.min(result, a.getValue());
    if (b.getStatus().isValid()) result = Math.min(result, b.getValue());
    if (c.getStatus().isValid()) result = Math.min(result, c.getValue());
    if (d.getStatus().isValid()) result = Math.min(result, d.getValue());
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
  private static final BIcon icon = BIcon.std("control/math/min.png");
}
