/*
 * Abstract base for math blocks with two status-numeric inputs, In A and In B. onExecute merges
 * the two input statuses into the output status, filtered by BMath.propagate. It then asks the
 * subclass's calculate for a value only when both inputs are valid, so subclasses never see an
 * input with a bad status.
 */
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
 * BBinaryMath includes In A and In B numeric properties
 *
 */
public abstract class BBinaryMath
    extends BMath
{
  /*----------------------------------------
   * In A
   *----------------------------------------*/

  public BStatusNumeric getInA() { return (BStatusNumeric)get(inA); }
  public void setInA(BStatusNumeric v) { set(inA, v, null); }
  /**
   * Starts with null status, so a new block's output stays null until something sets this input.
   */
  public static final Property inA = newProperty(Flags.SUMMARY, new BStatusNumeric(0, BStatus.nullStatus), null);

  /*----------------------------------------
   * In B
   *----------------------------------------*/

  public BStatusNumeric getInB() { return (BStatusNumeric)get(inB); }
  public void setInB(BStatusNumeric v) { set(inB, v, null); }
  public static final Property inB = newProperty(Flags.SUMMARY, new BStatusNumeric(0, BStatus.nullStatus), null);

  /*----------------------------------------
   * Component
   *----------------------------------------*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBinaryMath.class);

  /**
   * Execute the component.
   */
  @Override
  public void onExecute(BStatusValue output, Context cx)
  {

    BStatusNumeric inA = getInA();
    BStatusNumeric inB = getInB();

    BStatus sa = inA.getStatus();
    BStatus sb = inB.getStatus();

    BStatusNumeric out = (BStatusNumeric)output;
    // A null status on either side wins over every other status: the output becomes null with a
    // NaN value, and no status bits are merged.
    if (sa.isNull() || sb.isNull()) 
    { 
      out.setStatus(BStatus.nullStatus); 
      out.setValue(Double.NaN);
    }
    else
    {
      // Both inputs' status bits are ORed, and propagate then keeps only the bits enabled in
      // propagateFlags. For example, a fault on A and a stale on B give fault|stale, reduced to
      // whatever propagateFlags allows.
      out.setStatus(propagate(BStatus.make(sa.getBits() | sb.getBits())));
      // The status is set first, but the value is computed only for two valid inputs; otherwise it
      // is NaN while the filtered status remains.
      if (sa.isValid() &&  sb.isValid())
        out.setValue(calculate(inA.getValue(), inB.getValue()));
      else
        out.setValue(Double.NaN);
    }
  }
  
///////////////////////////////////////////////////////////////
// Implementation
///////////////////////////////////////////////////////////////

  protected abstract double calculate(double a, double b);

}
