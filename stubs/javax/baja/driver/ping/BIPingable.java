// Stand-in for the driver framework's pingable (javax.baja.driver.ping): something a ping monitor checks
// now and then (a network, a device, a service), keeping the outcome in its ping health.
package javax.baja.driver.ping;

import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIPingable extends BInterface, javax.baja.alarm.BIAlarmSource
{
  /** Checks the pinged thing; reports through pingOk()/pingFail(), or throws. */
  void doPing() throws Exception;

  void pingOk();
  void pingFail(String cause);

  BPingHealth getHealth();

  BAlarmSourceInfo getAlarmSourceInfo();

  /** The monitor that pings this pingable (none by default). */
  default BPingMonitor getMonitor() { return null; }

  /** Acknowledges the pingable's ping-fail alarm (through its health). */
  default javax.baja.sys.BBoolean doAckAlarm(javax.baja.alarm.BAlarmRecord record) { return getHealth().doAckAlarm(record); }

  /** The pingable's status (its status property). */
  default javax.baja.status.BStatus getStatus() { return (javax.baja.status.BStatus)((javax.baja.sys.BComplex)this).get("status"); }
  default void setStatus(javax.baja.status.BStatus status) { ((javax.baja.sys.BComplex)this).set("status", status); }

  Type TYPE = Sys.loadType(BIPingable.class);
}
