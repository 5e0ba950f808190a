// Stand-in for the framework's alarm extensions (javax.baja.alarm.ext): a point extension that asks its
// offnormal algorithm about each new out of the point and keeps the alarm state, with the alarm data of
// the last change to offnormal. No alarm is routed anywhere.
package javax.baja.alarm.ext;

import javax.baja.control.BPointExtension;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAlarmSourceExt extends BPointExtension
{
  public static final Property offnormalAlgorithm = newProperty(0, new BOffnormalAlgorithm(), null);
  public static final Property alarmState = newProperty(Flags.READONLY, BAlarmState.normal, null);
  public static final Property alarmData = newProperty(Flags.READONLY, BFacets.NULL, null);

  public BOffnormalAlgorithm getOffnormalAlgorithm() { return (BOffnormalAlgorithm)get(offnormalAlgorithm); }
  public void setOffnormalAlgorithm(BOffnormalAlgorithm v) { set(offnormalAlgorithm, v, null); }
  public BAlarmState getAlarmState() { return (BAlarmState)get(alarmState); }
  public void setAlarmState(BAlarmState v) { set(alarmState, v, null); }
  public BFacets getAlarmData() { return (BFacets)get(alarmData); }
  public void setAlarmData(BFacets v) { set(alarmData, v, null); }

  public void onExecute(BStatusValue out, Context cx)
  {
    BOffnormalAlgorithm algorithm = getOffnormalAlgorithm();
    boolean normal = algorithm.isNormal(out);
    if (!normal && getAlarmState() == BAlarmState.normal) setAlarmData(algorithm.getAlarmData(out));
    setAlarmState(normal ? BAlarmState.normal : BAlarmState.offnormal);
  }

  public static final Type TYPE = Sys.loadType(BAlarmSourceExt.class);
  public Type getType() { return TYPE; }
}
