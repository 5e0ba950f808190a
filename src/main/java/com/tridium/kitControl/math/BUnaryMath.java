package com.tridium.kitControl.math;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BUnaryMath includes the In A numeric property; out is calculate(inA).
 *
 */
public abstract class BUnaryMath
    extends BMath
{
  /*----------------------------------------
   * In A
   *----------------------------------------*/

  public BStatusNumeric getInA() { return (BStatusNumeric)get(inA); }
  public void setInA(BStatusNumeric v) { set(inA, v, null); }
  public static final Property inA = newProperty(Flags.SUMMARY, new BStatusNumeric(0, BStatus.nullStatus), null);

  /*----------------------------------------
   * Component
   *----------------------------------------*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUnaryMath.class);

  /**
   * Execute the component: a null input gives a null output with a NaN value, otherwise the
   * input's status is masked by propagate and the value is computed only when the input is valid.
   */
  @Override
  public void onExecute(BStatusValue output, Context cx)
  {
    BStatusNumeric inA = getInA();
    BStatus sa = inA.getStatus();
    BStatusNumeric out = (BStatusNumeric)output;
    if (sa.isNull())
    {
      out.setStatus(BStatus.nullStatus);
      out.setValue(Double.NaN);
    }
    else
    {
      out.setStatus(propagate(sa));
      out.setValue(sa.isValid() ? calculate(inA.getValue()) : Double.NaN);
    }
  }

///////////////////////////////////////////////////////////////
// Implementation
///////////////////////////////////////////////////////////////

  protected abstract double calculate(double a);

}
