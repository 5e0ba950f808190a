/*
 * Computes in1 minus in2 in milliseconds and exposes the result as a status numeric. changed
 * recomputes the value whenever either time input changes while the component runs. BIStatus and
 * BINumeric read straight from out, so other code can treat this block as a numeric point.
 */
package com.tridium.kitControl.timer;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;

/**
 * TimeDifference returns the difference between in1 and in2
 *
 */
public class BTimeDifference
    extends BComponent
    implements BIStatus, BINumeric
{

  public BStatusNumeric getOut() { return (BStatusNumeric)get(out); }
  public void setOut(BStatusNumeric v) { set(out, v, null); }
  /**
   * Units are milliseconds with zero decimal places; a transient, read-only result rebuilt from
   * the inputs.
   */
  public static final Property out = newProperty(Flags.READONLY|Flags.TRANSIENT|Flags.SUMMARY, new BStatusNumeric(0.0),
      BFacets.makeNumeric(
        UnitDatabase.getUnit("millisecond"),
        0));

  public BAbsTime getIn1() { return (BAbsTime)get(in1); }
  public void setIn1(BAbsTime v) { set(in1, v, null); }
  /**
   * Starts as the null time, which keeps the output NaN until both inputs are set.
   */
  public static final Property in1 = newProperty(Flags.SUMMARY, BAbsTime.NULL, BFacets.make("showMilliseconds", true));

  public BAbsTime getIn2() { return (BAbsTime)get(in2); }
  public void setIn2(BAbsTime v) { set(in2, v, null); }
  public static final Property in2 = newProperty(Flags.SUMMARY, BAbsTime.NULL, BFacets.make("showMilliseconds", true));

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeDifference.class);
  
  public void changed(Property p, Context cx)
  { 
    // Changes before the component runs are ignored, so out keeps its last value until an input
    // changes at runtime.
    if (!isRunning()) return;

    double outValue = Double.NaN;
    // Changes to other properties go to the superclass and do not touch out.
    if (!(p.equals(in1) || p.equals(in2))) { super.changed(p, cx); return; }
      
    // If either input is null, the difference stays NaN. Otherwise, in1 at 10:00:05.000 and in2 at
    // 10:00:00.000 give 5000; swapping them gives -5000.
    if (!getIn1().isNull() && !getIn2().isNull())
      outValue = getIn1().getMillis() - getIn2().getMillis();

    // Only the value inside the existing out struct is updated; its status is left as it was.
    getOut().setValue(outValue);
  }
  
  public String toString(Context cx)
  { 
    return getOut().toString(cx);
  }

///////////////////////////////////////////////////
// Interfaces
///////////////////////////////////////////////////

  public BStatus getStatus() { return getOut().getStatus(); }
  /**
   * Reports the same millisecond difference held in out, NaN included.
   */
  public double getNumeric() { return getOut().getValue(); }
  public final BFacets getNumericFacets() { return getOut().getStatus().getFacets(); }

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("control/trigger.png");

}
