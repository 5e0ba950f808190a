/*
 * Outputs the product of up to four numeric inputs, skipping any whose status is not valid. It
 * supplies the four-argument calculate and minInputs hooks for BQuadMath.
 */
package com.tridium.kitControl.math;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Multiply
 *
 */
public class BMultiply
    extends BQuadMath
{
  /*----------------------------------------
   * Component
   *----------------------------------------*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMultiply.class);

///////////////////////////////////////////////////////////////
// Implementation
///////////////////////////////////////////////////////////////

  protected double calculate(BStatusNumeric a, BStatusNumeric b, BStatusNumeric c, BStatusNumeric d)
  {
    // One is the multiplicative identity, so skipped inputs leave the product unchanged. If all
    // four are invalid, the result is 1.
    double result = 1;
    // With a = 2, b = 3 and c, d invalid, the result is 1*2*3 = 6. A valid zero forces 0, and a
    // valid NaN forces NaN.
    if (a.getStatus().isValid()) result *= a.getValue();
    if (b.getStatus().isValid()) result *= b.getValue();
    if (c.getStatus().isValid()) result *= c.getValue();
    if (d.getStatus().isValid()) result *= d.getValue();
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
  private static final BIcon icon = BIcon.std("control/math/multiply.png");
}
