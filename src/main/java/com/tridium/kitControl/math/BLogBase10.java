/*
 * Outputs the base-10 logarithm of one numeric input by scaling the natural logarithm. It supplies
 * the calculate hook for BUnaryMath.
 */
package com.tridium.kitControl.math;

import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Log Base 10
 *
 */
public class BLogBase10
    extends BUnaryMath
{
  /*----------------------------------------
   * Component
   *----------------------------------------*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLogBase10.class);

///////////////////////////////////////////////////////////////
// Implementation
///////////////////////////////////////////////////////////////

  protected double calculate(double a)
  {
    // Uses log10(a) = ln(a) * log10(e). For a = 100, ln 100 ≈ 4.6052, and times 0.4343 that is
    // about 2.0. Zero gives -Infinity, and negative input or NaN gives NaN.
    return Math.log(a)*LOG10E;
  }
  
///////////////////////////////////////////////////////////////
// Icon
///////////////////////////////////////////////////////////////  

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("control/math/logBase10.png");

  /**
   * log10(e), the factor that converts a natural log to base 10.
   */
  private final static double LOG10E = 0.4342944819018;

}
