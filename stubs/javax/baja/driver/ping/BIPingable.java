// Stand-in for the driver framework's pingable (javax.baja.driver.ping): something a ping monitor checks
// now and then (a network, a device, a service), keeping the outcome in its ping health.
package javax.baja.driver.ping;

import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIPingable extends BInterface
{
  /** Checks the pinged thing; reports through pingOk()/pingFail(), or throws. */
  void doPing() throws Exception;

  void pingOk();
  void pingFail(String cause);

  BPingHealth getHealth();

  BAlarmSourceInfo getAlarmSourceInfo();

  Type TYPE = Sys.loadType(BIPingable.class);
}
