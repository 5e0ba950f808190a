// Stand-in for the OPC UA client driver's alarm source: one server event notifier (com.tridium.opcUaClient.alarm).
package com.tridium.opcUaClient.alarm;

import javax.baja.sys.BComponent;
import javax.baja.sys.BAbsTime;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOpcUaClientAlarmSource extends BComponent
{
  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property uaNodeId = newProperty(0, "", null);
  public String getUaNodeId() { return getString(uaNodeId); }
  public void setUaNodeId(String v) { setString(uaNodeId, v, null); }

  public static final Property subscribed = newProperty(0, false, null);
  public boolean getSubscribed() { return getBoolean(subscribed); }
  public void setSubscribed(boolean v) { setBoolean(subscribed, v, null); }

  public static final Property lastEvent = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getLastEvent() { return (BAbsTime)get(lastEvent); }
  public void setLastEvent(BAbsTime v) { set(lastEvent, v, null); }

  public static final Property alarmSourceInfo = newProperty(0, new BAlarmSourceInfo(), null);
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaClientAlarmSource.class);
}
