// Stand-in for the framework's fox protocol (com.tridium.fox.sys): a station that answered a
// discovery roll call.
package com.tridium.fox.sys;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BLearnStation
  extends BStruct
{
  public static final Property stationName = newProperty(0, "", null);
  public String getStationName() { return getString(stationName); }

  public static final Property hostName = newProperty(0, "", null);
  public String getHostName() { return getString(hostName); }

  public String toString(javax.baja.sys.Context cx) { return getStationName() + " @ " + getHostName(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLearnStation.class);
}
