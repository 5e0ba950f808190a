// Stand-in for the driver framework's device (javax.baja.driver): one field device under a network
// (or a device folder of it); status, fault cause and ping health follow its pings and its network.
package javax.baja.driver;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.driver.ping.BPingHealth;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDevice extends BComponent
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

  public static final Action ping = newAction(0, null);
  public void ping() { invoke(ping, null, null); }

  public static final Action ackAlarm = newAction(0, new BAlarmRecord(), null);
  public BBoolean ackAlarm(BAlarmRecord record) { return (BBoolean)invoke(ackAlarm, record, null); }

  public static final Action upload = newAction(0, null);
  public static final Action download = newAction(0, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDevice.class);

  /** The type of network this device belongs under. */
  public abstract Type getNetworkType();

  /** The nearest network above this device. */
  public BDeviceNetwork getNetwork()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BDeviceNetwork) return (BDeviceNetwork)p;
    return null;
  }

  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BDeviceNetwork || parent instanceof BDeviceFolder;
  }

  public void started()
    throws Exception
  {
    super.started();
    BDeviceNetwork net = getNetwork();
    if (net == null || !net.getType().is(getNetworkType()))
      configFatal("not under a " + getNetworkType().getTypeName());
    updateStatus();
  }

  /** Enabling or disabling the running device updates its status (also where a subclass's changed() does not call this class's). */
  public void set(Property p, javax.baja.sys.BValue v, Context cx)
  {
    super.set(p, v, cx);
    if (isRunning() && p == enabled) updateStatus();
  }

  /** Asks the device whether it is there; the driver answers with pingOk() or pingFail(). */
  public abstract void doPing() throws Exception;

  public void doUpload() {}

  public void doDownload() {}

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

  public boolean isDown() { return down; }

  public boolean isDisabled() { return !getEnabled(); }

  /** The extensions directly under the device. */
  public BDeviceExt[] getDeviceExts() { return getChildren(BDeviceExt.class); }

  public void configFatal(String cause)
  {
    fatalFault = true;
    setFaultCause(cause);
    updateStatus();
  }

  /** A configuration fault (such as a duplicate name): the device is in fault until configOk. */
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

  /** The log of the device's driver. */
  public java.util.logging.Logger getLogger() { return java.util.logging.Logger.getLogger(getType().getModuleName()); }

  public static final javax.baja.sys.BIcon icon = javax.baja.sys.BIcon.std("device.png");

  public boolean isFatalFault() { return fatalFault; }

  public boolean isFault() { return getStatus().isFault(); }

  /** Acknowledges an alarm of this device at the station; true when done. */
  public BBoolean doAckAlarm(BAlarmRecord record)
  {
    record.ack();
    return BBoolean.TRUE;
  }

  public void updateStatus()
  {
    BDeviceNetwork net = getNetwork();
    int bits = 0;
    if (fatalFault || configFault || (net != null && net.isFatalFault())) bits |= BStatus.FAULT;
    if (!getEnabled() || (net != null && !net.getEnabled())) bits |= BStatus.DISABLED;
    if (down) bits |= BStatus.DOWN;
    setStatus(BStatus.make(bits));
  }

  private volatile boolean fatalFault;
  private volatile boolean down;

  /** fw(502): the alarm support that raises the device's ping alarms (to its alarm source info's class). */
  public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    if (x != 502 || !(this instanceof javax.baja.alarm.BIAlarmSource)) return super.fw(x, a, b, c, d);
    if (pingAlarms == null) pingAlarms = new javax.baja.alarm.AlarmSupport((javax.baja.alarm.BIAlarmSource)this, getAlarmSourceInfo());
    return pingAlarms;
  }

  private javax.baja.alarm.AlarmSupport pingAlarms;
}
