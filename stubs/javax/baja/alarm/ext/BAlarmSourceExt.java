// Stand-in for the framework's alarm extensions (javax.baja.alarm.ext): a point extension that asks its
// offnormal algorithm about each new out of the point and keeps the alarm state, with the alarm data of
// the last change to offnormal; each change to offnormal and back to normal is raised as an alarm
// through the alarm service (alarm support of javax.baja.alarm).
package javax.baja.alarm.ext;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.control.BPointExtension;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAlarmSourceExt extends BPointExtension implements BIAlarmSource
{
  public static final Property alarmSourceInfo = newProperty(0, new BAlarmSourceInfo(), null);
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }
  /** The alarm class, source name and instructions of the source info. */
  public String getAlarmClass() { return getAlarmSourceInfo().getAlarmClass(); }
  public void setAlarmClass(String v) { getAlarmSourceInfo().setAlarmClass(v); }
  public javax.baja.util.BFormat getSourceName() { return getAlarmSourceInfo().getSourceName(); }
  public void setAlarmInstructions(javax.baja.alarm.BAlarmInstructions v) { getAlarmSourceInfo().setAlarmInstructions(v); }
  public javax.baja.alarm.BAlarmInstructions getAlarmInstructions() { return getAlarmSourceInfo().getAlarmInstructions(); }

  public static final Action ackAlarm = newAction(0, new BAlarmRecord(), null);
  public BBoolean ackAlarm(BAlarmRecord record) { return (BBoolean)invoke(ackAlarm, record, null); }
  public BBoolean doAckAlarm(BAlarmRecord record) { return BBoolean.make(support().ackAlarm(record)); }

  private AlarmSupport support()
  {
    if (support == null) support = new AlarmSupport(this, getAlarmSourceInfo());
    return support;
  }
  private AlarmSupport support;

  public static final Property offnormalAlgorithm = newProperty(0, new BOffnormalAlgorithm(), null);
  public static final Property alarmState = newProperty(Flags.READONLY, BAlarmState.normal, null);
  public static final Property alarmData = newProperty(Flags.READONLY, BFacets.NULL, null);
  /** The transitions that make alarms (a transition left out changes the state only). */
  public static final Property alarmEnable = newProperty(0, javax.baja.alarm.BAlarmTransitionBits.ALL, null);
  public javax.baja.alarm.BAlarmTransitionBits getAlarmEnable() { return (javax.baja.alarm.BAlarmTransitionBits)get(alarmEnable); }
  public void setAlarmEnable(javax.baja.alarm.BAlarmTransitionBits v) { set(alarmEnable, v, null); }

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
    BAlarmState old = getAlarmState();
    if (!normal && old == BAlarmState.normal) setAlarmData(algorithm.getAlarmData(out));
    setAlarmState(normal ? BAlarmState.normal : BAlarmState.offnormal);
    if (!isRunning()) return;
    if (!normal && old == BAlarmState.normal && getAlarmEnable().isToOffnormal()) support().newOffnormalAlarm(getAlarmData());
    else if (normal && old == BAlarmState.offnormal) support().toNormal(null, cx);
  }

  public static final Type TYPE = Sys.loadType(BAlarmSourceExt.class);
  public Type getType() { return TYPE; }

  /** The status of the alarm source (the point's alarm flags), extra alarm data and a hyperlink. */
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, javax.baja.status.BStatus.ok, null);
  public javax.baja.status.BStatus getStatus() { return (javax.baja.status.BStatus)get(status); }
  public static final Property metaData = newProperty(0, BFacets.NULL, null);
  public BFacets getMetaData() { return (BFacets)get(metaData); }
  public void setMetaData(BFacets v) { set(metaData, v, null); }
  public static final Property hyperlinkOrd = newProperty(0, javax.baja.naming.BOrd.NULL, null);
  public javax.baja.naming.BOrd getHyperlinkOrd() { return (javax.baja.naming.BOrd)get(hyperlinkOrd); }
  public void setHyperlinkOrd(javax.baja.naming.BOrd v) { set(hyperlinkOrd, v, null); }
}
