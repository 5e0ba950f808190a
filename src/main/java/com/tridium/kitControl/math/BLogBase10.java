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
    // This is the base 10 log, so exact powers of ten give exact results. For example, 100 gives
    // 2.0. Zero gives negative infinity and negative inputs give NaN.
    return Math.log10(a);
  }
  
///////////////////////////////////////////////////////////////
// Icon
///////////////////////////////////////////////////////////////  

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("control/math/logBase10.png");

}
