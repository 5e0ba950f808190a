// Stand-in for the OPC UA client driver's alarm extension of a device (com.tridium.opcUaClient.alarm).
package com.tridium.opcUaClient.alarm;

import javax.baja.naming.BOrd;
import com.tridium.ndriver.discover.*;
import javax.baja.driver.alarm.BAlarmDeviceExt;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.BBoolean;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOpcUaClientAlarmDeviceExt extends BAlarmDeviceExt implements BINDiscoveryHost
{
  /** Alarms from the station are not routed to a server. */
  public void doRouteAlarm(BAlarmRecord alarm) {}
  /** Acks go to the server's condition through the driver's session: none here. */
  public BBoolean doAckAlarm(BAlarmRecord alarm) { return BBoolean.FALSE; }

  /** Browses the server for the nodes to learn; without a server session it finds none. */
  public BOrd submitAlarmDiscoveryJob()
  {
    return new BNDiscoveryJob(this, getDiscoveryPreferences()).submit(null);
  }

  public static final Property discoveryPreferences = newProperty(0, new BNDiscoveryPreferences(), null);
  public BNDiscoveryPreferences getDiscoveryPreferences() { return (BNDiscoveryPreferences)get(discoveryPreferences); }
  public BOrd submitDiscoveryJob(BNDiscoveryPreferences prefs) { return new BNDiscoveryJob(this, prefs).submit(null); }
  public BINDiscoveryObject[] getDiscoveryObjects(BNDiscoveryPreferences prefs) { return new BINDiscoveryObject[0]; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaClientAlarmDeviceExt.class);
}
