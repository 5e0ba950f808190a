// Stand-in for the driver framework's ping health (javax.baja.driver.ping): the outcome of the last
// pings of a network or device.
package javax.baja.driver.ping;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPingHealth extends BStruct
{
  public static final Property healthy = newProperty(Flags.READONLY, false, null);
  public boolean getHealthy() { return getBoolean(healthy); }

  public static final Property lastOkTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getLastOkTime() { return (BAbsTime)get(lastOkTime); }

  public static final Property lastFailTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getLastFailTime() { return (BAbsTime)get(lastFailTime); }

  public static final Property lastFailCause = newProperty(Flags.READONLY, "", null);
  public String getLastFailCause() { return getString(lastFailCause); }

  public static final Property down = newProperty(Flags.READONLY, false, null);
  public boolean getDown() { return getBoolean(down); }
  public void setDown(boolean v) { setBoolean(down, v, null); }

  /** Whether the last ping failed (the pinged thing is down). */
  public boolean inFailure() { return getDown(); }

  /** A ping succeeded: healthy and up. */
  public void pingOk() { ok(); setDown(false); }
  /** A ping failed: unhealthy and down, with the cause. */
  public void pingFail(String cause) { fail(cause); setDown(true); }

  /** Acknowledges the device's ping-fail alarm: taken. */
  public javax.baja.sys.BBoolean doAckAlarm(javax.baja.alarm.BAlarmRecord record) { return javax.baja.sys.BBoolean.TRUE; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPingHealth.class);

  public void ok()
  {
    setBoolean(healthy, true, null);
    set(lastOkTime, BAbsTime.now(), null);
  }

  public void fail(String cause)
  {
    setBoolean(healthy, false, null);
    set(lastFailTime, BAbsTime.now(), null);
    setString(lastFailCause, cause == null ? "" : cause, null);
  }
}
