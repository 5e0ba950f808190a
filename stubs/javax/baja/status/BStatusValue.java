// Stand-in for the framework's status (javax.baja.status): a value with its status, as a struct.
package javax.baja.status;

import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BStatusValue extends BStruct implements BIStatus, BIStatusValue
{
  public BStatusValue getStatusValue() { return this; }

  public static final Property status = newProperty(0, BStatus.ok, null);

  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }
  /** Set one facet of the status. */
  public void setStatus(String key, javax.baja.sys.BValue v) { setStatus(BStatus.make(getStatus(), key, v)); }
  public void setStatusNull(boolean on) { setStatus(BStatus.makeNull(getStatus(), on)); }

  public abstract Property getValueProperty();
  public BValue getValueValue() { return get(getValueProperty()); }
  public void setValueValue(BValue v) { set(getValueProperty(), v, null); }

  /** Copies the value and status of another status value of the same kind. */
  public void setValueAndStatus(BStatusValue v)
  {
    setValueValue(v.getValueValue());
    setStatus(v.getStatus());
  }

  public void setStatusInAlarm(boolean alarm) { setStatus(BStatus.makeAlarm(getStatus(), alarm)); }
  public void setStatusFault(boolean on) { setStatus(BStatus.makeFault(getStatus(), on)); }
  public void setStatusUnackedAlarm(boolean on) { setStatus(BStatus.makeUnackedAlarm(getStatus(), on)); }
  public void setStatusOverridden(boolean on) { setStatus(BStatus.makeOverridden(getStatus(), on)); }

  public String valueToString(Context cx) { return getValueValue().toString(cx); }
  public String toString(Context cx) { return valueToString(cx) + " {" + getStatus().flagsToString(cx) + "}"; }

  /** A status value (status ok) of the kind that holds the value: numeric, boolean, enum, else string. */
  public static BStatusValue make(BValue v)
  {
    if (v instanceof javax.baja.sys.BNumber) return new BStatusNumeric(((javax.baja.sys.BNumber)v).getNumeric());
    if (v instanceof javax.baja.sys.BBoolean) return new BStatusBoolean(((javax.baja.sys.BBoolean)v).getBoolean());
    if (v instanceof javax.baja.sys.BEnum) return new BStatusEnum((javax.baja.sys.BEnum)v);
    return new BStatusString(String.valueOf(v));
  }

  public static final Type TYPE = Sys.loadType(BStatusValue.class);
}
