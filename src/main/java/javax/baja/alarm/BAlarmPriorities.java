package javax.baja.alarm;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmPriorities holds the priority an alarm class gives to each transition of a source
 * (0 is the highest, 255 the lowest).
 */
public class BAlarmPriorities
  extends BStruct
{
  public static final Property toOffnormal = newProperty(0, 255, null);
  public static final Property toFault = newProperty(0, 255, null);
  public static final Property toNormal = newProperty(0, 255, null);
  public static final Property toAlert = newProperty(0, 255, null);

  public int getToOffnormal() { return getInt(toOffnormal); }
  public void setToOffnormal(int v) { setInt(toOffnormal, v, null); }
  public int getToFault() { return getInt(toFault); }
  public void setToFault(int v) { setInt(toFault, v, null); }
  public int getToNormal() { return getInt(toNormal); }
  public void setToNormal(int v) { setInt(toNormal, v, null); }
  public int getToAlert() { return getInt(toAlert); }
  public void setToAlert(int v) { setInt(toAlert, v, null); }

  public static final BAlarmPriorities DEFAULT = new BAlarmPriorities();

  /** Priorities of the transitions to offnormal, fault, normal and alert. */
  public static BAlarmPriorities make(int toOffnormal, int toFault, int toNormal, int toAlert)
  {
    BAlarmPriorities p = new BAlarmPriorities();
    p.setToOffnormal(toOffnormal);
    p.setToFault(toFault);
    p.setToNormal(toNormal);
    p.setToAlert(toAlert);
    return p;
  }

  /** The priority of the transition into the given state. */
  public int getPriority(BSourceState state)
  {
    switch (state.getOrdinal())
    {
      case BSourceState.OFFNORMAL: return getToOffnormal();
      case BSourceState.FAULT:     return getToFault();
      case BSourceState.ALERT:     return getToAlert();
      default:                     return getToNormal();
    }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmPriorities.class);
}
