// Stand-in for the driver framework's network (javax.baja.driver): the root of one driver's devices
// under the station's Drivers folder. At start it checks the driver's licence feature and faults
// when the feature is refused; status, fault cause, health and ping follow.
package javax.baja.driver;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.driver.ping.BPingHealth;
import javax.baja.license.Feature;
import javax.baja.log.Log;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDeviceNetwork extends BComponent implements BIDeviceFolder
{
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  public static final Property health = newProperty(Flags.READONLY, new BPingHealth(), null);
  public BPingHealth getHealth() { return (BPingHealth)get(health); }

  public static final Property alarmSourceInfo = newProperty(0, new BAlarmSourceInfo(), null);
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }

  /** The monitor that pings the network now and then. */
  public static final Property monitor = newProperty(0, new javax.baja.driver.ping.BPingMonitor(), null);
  public javax.baja.driver.ping.BPingMonitor getMonitor() { return (javax.baja.driver.ping.BPingMonitor)get(monitor); }
  public void setMonitor(javax.baja.driver.ping.BPingMonitor v) { set(monitor, v, null); }

  public static final Property tuningPolicies = newProperty(0, new javax.baja.driver.point.BTuningPolicyMap(), null);
  public javax.baja.driver.point.BTuningPolicyMap getTuningPolicies() { return (javax.baja.driver.point.BTuningPolicyMap)get(tuningPolicies); }
  public void setTuningPolicies(javax.baja.driver.point.BTuningPolicyMap v) { set(tuningPolicies, v, null); }

  public static final Action ping = newAction(0, null);
  public void ping() { invoke(ping, null, null); }

  public static final Action ackAlarm = newAction(0, new javax.baja.alarm.BAlarmRecord(), null);
  public javax.baja.sys.BBoolean ackAlarm(javax.baja.alarm.BAlarmRecord record) { return (javax.baja.sys.BBoolean)invoke(ackAlarm, record, null); }

  /** Acknowledges an alarm of this network at the station; true when done. */
  public javax.baja.sys.BBoolean doAckAlarm(javax.baja.alarm.BAlarmRecord record)
  {
    record.ack();
    return javax.baja.sys.BBoolean.TRUE;
  }

  public static final Action upload = newAction(0, null);
  public static final Action download = newAction(0, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceNetwork.class);

  /** The licence feature this driver needs; null if it needs none. */
  public Feature getLicenseFeature() { return null; }

  public abstract Type getDeviceType();

  public abstract Type getDeviceFolderType();

  public BDeviceNetwork getNetwork() { return this; }

  public void started()
    throws Exception
  {
    super.started();
    checkLicense();
    updateStatus();
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (isRunning() && p == enabled) updateStatus();
  }

  /**
   * A network that is a station service (BIService) is started as one: serviceStarted ahead of
   * started(). fw(502): the alarm support that raises the network's ping alarms.
   */
  public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    if (x == 502 && this instanceof javax.baja.alarm.BIAlarmSource)
    {
      if (pingAlarms == null) pingAlarms = new javax.baja.alarm.AlarmSupport((javax.baja.alarm.BIAlarmSource)this, getAlarmSourceInfo());
      return pingAlarms;
    }
    return super.fw(x, a, b, c, d);
  }

  private javax.baja.alarm.AlarmSupport pingAlarms;


  /** Faults the network, for good, when its licence feature is refused. */
  private void checkLicense()
  {
    try
    {
      Feature f = getLicenseFeature();
      if (f != null) f.check();
    }
    catch (Exception e)
    {
      configFatal("unlicensed: " + e.getMessage());
    }
  }

  /** Marks a fault that the network cannot run with. */
  public void configFatal(String cause)
  {
    fatalFault = true;
    setFaultCause(cause);
    getLogger().severe(getName() + " fault: " + cause);
    updateStatus();
  }

  public boolean isFatalFault() { return fatalFault; }

  public boolean isFault() { return getStatus().isFault(); }

  public boolean isDisabled() { return !getEnabled(); }

  /** A configuration fault (such as a second network of a kind that allows one): a fault until configOk. */
  public void configFail(String cause)
  {
    configFault = true;
    setFaultCause(cause);
    updateStatus();
  }

  public void configOk()
  {
    if (!configFault) return;
    configFault = false;
    if (!fatalFault) setFaultCause("");
    updateStatus();
  }

  private volatile boolean configFault;

  public boolean isDown() { return getStatus().isDown(); }

  public void pingOk()
  {
    getHealth().ok();
    down = false;
    updateStatus();
  }

  public void pingFail(String cause)
  {
    getHealth().fail(cause);
    down = true;
    updateStatus();
  }

  /** Pings every device of the network. */
  public void doPing()
    throws Exception
  {
    for (BDevice d : getDevices()) d.ping();
  }

  public void doUpload() {}

  public void doDownload() {}

  /** Every device of the network, also those in device folders. */
  public BDevice[] getDevices()
  {
    List<BDevice> list = new ArrayList<>();
    collect(this, list);
    return list.toArray(new BDevice[0]);
  }

  private static void collect(BComponent c, List<BDevice> list)
  {
    for (BComponent kid : c.getChildComponents())
    {
      if (kid instanceof BDevice) list.add((BDevice)kid);
      else if (kid instanceof BDeviceFolder) collect(kid, list);
    }
  }

  void updateStatus()
  {
    int bits = 0;
    if (fatalFault || configFault) bits |= BStatus.FAULT;
    if (!getEnabled()) bits |= BStatus.DISABLED;
    if (down) bits |= BStatus.DOWN;
    setStatus(BStatus.make(bits));
  }

  /** The network's java.util.logging logger, named after its type. */
  public Logger getLogger()
  {
    return Logger.getLogger(getType().getModuleName() + "." + (getName() == null ? getType().getTypeName() : getName()));
  }

  /** The network's framework log, named after its type. */
  public Log getLog()
  {
    return Log.getLog(getType().getModuleName() + "." + (getName() == null ? getType().getTypeName() : getName()));
  }

  private volatile boolean fatalFault;
  private volatile boolean down;
}
