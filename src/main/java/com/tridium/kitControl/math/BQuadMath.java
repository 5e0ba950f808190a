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
 * BQuadMath includes In A to In D numeric properties; out is calculated from the valid ones.
 *
 */
public abstract class BQuadMath
    extends BMath
{
  /*----------------------------------------
   * In A
   *----------------------------------------*/

  public BStatusNumeric getInA() { return (BStatusNumeric)get(inA); }
  public void setInA(BStatusNumeric v) { set(inA, v, null); }
  public static final Property inA = newProperty(Flags.SUMMARY, new BStatusNumeric(0, BStatus.nullStatus), null);

  /*----------------------------------------
   * In B
   *----------------------------------------*/

  public BStatusNumeric getInB() { return (BStatusNumeric)get(inB); }
  public void setInB(BStatusNumeric v) { set(inB, v, null); }
  public static final Property inB = newProperty(Flags.SUMMARY, new BStatusNumeric(0, BStatus.nullStatus), null);

  /*----------------------------------------
   * In C
   *----------------------------------------*/

  public BStatusNumeric getInC() { return (BStatusNumeric)get(inC); }
  public void setInC(BStatusNumeric v) { set(inC, v, null); }
  public static final Property inC = newProperty(Flags.SUMMARY, new BStatusNumeric(0, BStatus.nullStatus), null);

  /*----------------------------------------
   * In D
   *----------------------------------------*/

  public BStatusNumeric getInD() { return (BStatusNumeric)get(inD); }
  public void setInD(BStatusNumeric v) { set(inD, v, null); }
  public static final Property inD = newProperty(Flags.SUMMARY, new BStatusNumeric(0, BStatus.nullStatus), null);

  /*----------------------------------------
   * Component
   *----------------------------------------*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BQuadMath.class);

  /**
   * Execute the component. Null inputs are left out; with fewer than minInputs() valid inputs
   * the output is null with a NaN value. Otherwise the status bits of the non-null inputs are
   * OR'd together and masked by propagate, and the value is calculate() of the inputs.
   */
  @Override
  public void onExecute(BStatusValue output, Context cx)
  {
    BStatusNumeric a = getInA();
    BStatusNumeric b = getInB();
    BStatusNumeric c = getInC();
    BStatusNumeric d = getInD();
    BStatusNumeric out = (BStatusNumeric)output;

    int bits = 0;
    int valid = 0;
    for (BStatusNumeric in : new BStatusNumeric[] { a, b, c, d })
    {
      BStatus s = in.getStatus();
      if (s.isNull()) continue;
      bits |= s.getBits();
      if (s.isValid()) valid++;
    }

    if (valid < minInputs())
    {
      out.setStatus(BStatus.nullStatus);
      out.setValue(Double.NaN);
    }
    else
    {
      out.setStatus(propagate(BStatus.make(bits)));
      out.setValue(calculate(a, b, c, d));
    }
  }

///////////////////////////////////////////////////////////////
// Implementation
///////////////////////////////////////////////////////////////

  /**
   * Calculate the output; inputs that are not valid are to be skipped.
   */
  protected abstract double calculate(BStatusNumeric a, BStatusNumeric b, BStatusNumeric c, BStatusNumeric d);

  /**
   * The number of valid inputs needed for a result.
   */
  public abstract int minInputs();

}
