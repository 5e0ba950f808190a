/*
 * Outputs the absolute value of one numeric input. It supplies the single-argument calculate hook
 * that BUnaryMath declares.
 */
package com.tridium.kitControl.math;

import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * AbsValue
 *
 */
public class BAbsValue
    extends BUnaryMath
{
  /*----------------------------------------
   * Component
   *----------------------------------------*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbsValue.class);
  
///////////////////////////////////////////////////////////////
// Implementation
///////////////////////////////////////////////////////////////

  protected double calculate(double a)
  {
    // Math.abs turns -3.5 into 3.5 and -0.0 into 0.0, and NaN stays NaN.
    return Math.abs(a);
  }
  
///////////////////////////////////////////////////////////////
// Icon
///////////////////////////////////////////////////////////////  

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("control/math/abs.png");

}
