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

  public static final Property address = newProperty(0, "", null);
  public static final Property hostId = newProperty(0, "", null);
  public String getHostId() { return getString(hostId); }
  public static final Property foxPort = newProperty(0, 1911, null);
  public int getFoxPort() { return getInt(foxPort); }
  public static final Property scheme = newProperty(0, "fox", null);
  public String getScheme() { return getString(scheme); }

  public BLearnStation() {}
  public BLearnStation(String stationName) { setString(BLearnStation.stationName, stationName, null); }

  /** The address the station is reached at: its host name, or its numeric address where hostnames are not used. */
  public String getAddress() { return useHostname || getString(address).isEmpty() ? getHostName() : getString(address); }
  /** Fixes whether getAddress gives the host name or the numeric address. */
  public void invariant(boolean useHostname) { this.useHostname = useHostname; }
  private boolean useHostname = true;

  /** The station's numeric address. */
  public String getHostAddress() { return getString(address); }

  /** The platform kind the station runs on ("" for a standard station). */
  public static final Property niagaraPlatformType = newProperty(0, "", null);
  public String getNiagaraPlatformType() { return getString(niagaraPlatformType); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLearnStation.class);
}
