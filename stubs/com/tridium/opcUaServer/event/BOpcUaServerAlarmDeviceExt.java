// Stand-in for the OPC UA server driver's alarm sources of a namespace (com.tridium.opcUaServer.event).
package com.tridium.opcUaServer.event;

import javax.baja.driver.alarm.BAlarmDeviceExt;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.BBoolean;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOpcUaServerAlarmDeviceExt extends BAlarmDeviceExt
{
  public void doRouteAlarm(BAlarmRecord alarm) {}
  public BBoolean doAckAlarm(BAlarmRecord alarm) { return BBoolean.FALSE; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaServerAlarmDeviceExt.class);
}
