package com.tridium.nSnmp.datatypes;

import java.net.InetAddress;

import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNetworkManagerConfiguration is a Baja Struct which holds information for accessing the network manager station
 * when alarms are to be sent.
 *
 */

public class BNetworkManagerConfiguration
  extends BStruct
{
    /*-
    class BNetworkManagerConfiguration
    {
      properties
      {
          routeAlarmsToNetworkManager : boolean = true
          useDefaultNetworkManager : boolean = true
          networkManagerIpAddress : String = ""
          networkManagerTrapsPort : int = 162  (range 0..4999)
          networkManagerSnmpVersion : int = 1  (range 1..3)
          networkManagerTrapsCommunity : String = "public"
      }
    }
    -*/

    /*
This is a generated file - DO NOT EDIT!

Use the build-generated launch scripts or
the 'baja make' command to refresh these.
*/

//-------------------------------------------------------------------------
// Property "routeAlarmsToNetworkManager"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code routeAlarmsToNetworkManager} property.
     * @see #getRouteAlarmsToNetworkManager
     * @see #setRouteAlarmsToNetworkManager
     */
    public static final Property routeAlarmsToNetworkManager = newProperty(0, true, null);

    /**
     * Get the {@code routeAlarmsToNetworkManager} property.
     * @see #routeAlarmsToNetworkManager
     */
    public boolean getRouteAlarmsToNetworkManager() { return getBoolean(routeAlarmsToNetworkManager); }

    /**
     * Set the {@code routeAlarmsToNetworkManager} property.
     * @see #routeAlarmsToNetworkManager
     */
    public void setRouteAlarmsToNetworkManager(boolean v) { setBoolean(routeAlarmsToNetworkManager, v, null); }

//-------------------------------------------------------------------------
// Property "useDefaultNetworkManager"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code useDefaultNetworkManager} property.
     * @see #getUseDefaultNetworkManager
     * @see #setUseDefaultNetworkManager
     */
    public static final Property useDefaultNetworkManager = newProperty(0, true, null);

    /**
     * Get the {@code useDefaultNetworkManager} property.
     * @see #useDefaultNetworkManager
     */
    public boolean getUseDefaultNetworkManager() { return getBoolean(useDefaultNetworkManager); }

    /**
     * Set the {@code useDefaultNetworkManager} property.
     * @see #useDefaultNetworkManager
     */
    public void setUseDefaultNetworkManager(boolean v) { setBoolean(useDefaultNetworkManager, v, null); }

//-------------------------------------------------------------------------
// Property "networkManagerIpAddress"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code networkManagerIpAddress} property.
     * @see #getNetworkManagerIpAddress
     * @see #setNetworkManagerIpAddress
     */
    public static final Property networkManagerIpAddress = newProperty(0, "", null);

    /**
     * Get the {@code networkManagerIpAddress} property.
     * @see #networkManagerIpAddress
     */
    public String getNetworkManagerIpAddress() { return getString(networkManagerIpAddress); }

    /**
     * Set the {@code networkManagerIpAddress} property.
     * @see #networkManagerIpAddress
     */
    public void setNetworkManagerIpAddress(String v) { setString(networkManagerIpAddress, v, null); }

//-------------------------------------------------------------------------
// Property "networkManagerTrapsPort"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code networkManagerTrapsPort} property.
     * @see #getNetworkManagerTrapsPort
     * @see #setNetworkManagerTrapsPort
     */
    public static final Property networkManagerTrapsPort = newProperty(0, 162, BFacets.makeInt( null, 0, 4999 ));

    /**
     * Get the {@code networkManagerTrapsPort} property.
     * @see #networkManagerTrapsPort
     */
    public int getNetworkManagerTrapsPort() { return getInt(networkManagerTrapsPort); }

    /**
     * Set the {@code networkManagerTrapsPort} property.
     * @see #networkManagerTrapsPort
     */
    public void setNetworkManagerTrapsPort(int v) { setInt(networkManagerTrapsPort, v, null); }

//-------------------------------------------------------------------------
// Property "networkManagerSnmpVersion"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code networkManagerSnmpVersion} property.
     * @see #getNetworkManagerSnmpVersion
     * @see #setNetworkManagerSnmpVersion
     */
    public static final Property networkManagerSnmpVersion = newProperty(0, 1, BFacets.makeInt( null, 1, 3 ));

    /**
     * Get the {@code networkManagerSnmpVersion} property.
     * @see #networkManagerSnmpVersion
     */
    public int getNetworkManagerSnmpVersion() { return getInt(networkManagerSnmpVersion); }

    /**
     * Set the {@code networkManagerSnmpVersion} property.
     * @see #networkManagerSnmpVersion
     */
    public void setNetworkManagerSnmpVersion(int v) { setInt(networkManagerSnmpVersion, v, null); }

//-------------------------------------------------------------------------
// Property "networkManagerTrapsCommunity"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code networkManagerTrapsCommunity} property.
     * @see #getNetworkManagerTrapsCommunity
     * @see #setNetworkManagerTrapsCommunity
     */
    public static final Property networkManagerTrapsCommunity = newProperty(0, "public", null);

    /**
     * Get the {@code networkManagerTrapsCommunity} property.
     * @see #networkManagerTrapsCommunity
     */
    public String getNetworkManagerTrapsCommunity() { return getString(networkManagerTrapsCommunity); }

    /**
     * Set the {@code networkManagerTrapsCommunity} property.
     * @see #networkManagerTrapsCommunity
     */
    public void setNetworkManagerTrapsCommunity(String v) { setString(networkManagerTrapsCommunity, v, null); }

//-------------------------------------------------------------------------
// Type
//-------------------------------------------------------------------------

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BNetworkManagerConfiguration.class);

public BNetworkManagerConfiguration(boolean routeAlarms, boolean useDefault, 
                                    String managerIp, int managerPort, String managerCommunity)
{
    setRouteAlarmsToNetworkManager(routeAlarms);
    setUseDefaultNetworkManager(useDefault);
    setNetworkManagerIpAddress(managerIp);
    setNetworkManagerTrapsPort(managerPort);
    setNetworkManagerTrapsCommunity(managerCommunity);
}

public BNetworkManagerConfiguration()
{
    
}

/* ------------------------------------------------------------
 *  Access Methods
 * ------------------------------------------------------------ */
public InetAddress getManagerIp()
{
    try
    {
        return InetAddress.getByName(getNetworkManagerIpAddress());
    }
    catch(Exception ni)
    {
        return null;
    }
}

}
