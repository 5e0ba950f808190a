package com.tridium.alarm;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An alarm recipient that sends the alarms of its classes to another station: the station of
 * the station network named remoteStation, through its alarm device extension.
 */
public class BStationRecipient
  extends BAlarmRecipient
{
  public static final Property remoteStation = newProperty(0, "", null);
  public String getRemoteStation() { return getString(remoteStation); }
  public void setRemoteStation(String v) { setString(remoteStation, v, null); }

  @Override
  public void handleAlarm(BAlarmRecord alarm)
  {
    BNiagaraNetwork network = (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);
    BNiagaraStation station = (BNiagaraStation)network.getStation(getRemoteStation());
    if (station == null) throw new IllegalStateException("No station " + getRemoteStation());
    station.getAlarms().routeAlarm(alarm);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationRecipient.class);
}
