package javax.baja.schedule;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNumericSchedule is a numeric schedule component.
 */
public class BNumericSchedule
  extends BWeeklySchedule
{

  /** Slot for the {@code defaultOutput} property. */
  public static final Property defaultOutput = newProperty(0, new BStatusNumeric(0), null);

  /** Slot for the {@code facets} property. */
  public static final Property facets = newProperty(0, BFacets.NULL, null);

  /** Slot for the {@code out} property. */
  public static final Property out = newProperty(Flags.READONLY | Flags.TRANSIENT, new BStatusNumeric(0), null);

  /** Get the {@code out} property. */
  public BStatusNumeric getOut() { return (BStatusNumeric)get(out); }

  /** Slot for the {@code in} property. */
  public static final Property in = newProperty(0, new BStatusNumeric(0, BStatus.nullStatus), null);

  /** Slot for the {@code nextTime} property. */
  public static final Property nextTime = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.NULL, null);

  /** Get the {@code nextTime} property. */
  public BAbsTime getNextTime() { return (BAbsTime)get(nextTime); }

  /** Set the {@code nextTime} property. */
  @Override
  public void setNextTime(BAbsTime v) { set(nextTime, v, null); }

  /** Slot for the {@code nextValue} property. */
  public static final Property nextValue = newProperty(Flags.READONLY | Flags.TRANSIENT, new BStatusNumeric(0), null);

  /** Get the {@code nextValue} property. */
  public BStatusNumeric getNextValue() { return (BStatusNumeric)get(nextValue); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumericSchedule.class);

  @Override
  protected void setNextVal(BStatusValue val)
  {
    set(nextValue, val, null);
  }
}
