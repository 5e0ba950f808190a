// Stand-in for the OPC UA client driver's device (one server endpoint) (com.tridium.opcUaClient).
package com.tridium.opcUaClient;

import com.tridium.ndriver.BNDevice;
import com.tridium.opcUaCore.enums.BSecurityMode;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOpcUaDevice extends BNDevice
{
  public static final Property serverEndpointUrl = newProperty(0, "opc.tcp://localhost:4840", null);
  public String getServerEndpointUrl() { return getString(serverEndpointUrl); }
  public void setServerEndpointUrl(String v) { setString(serverEndpointUrl, v, null); }

  public static final Property securityMode = newProperty(0, BSecurityMode.none, null);
  public BSecurityMode getSecurityMode() { return (BSecurityMode)get(securityMode); }
  public void setSecurityMode(BSecurityMode v) { set(securityMode, v, null); }

  public static final Property userAuthenticationMode = newProperty(0, BOpcUserAuthenticationMode.anonymous, null);
  public BOpcUserAuthenticationMode getUserAuthenticationMode() { return (BOpcUserAuthenticationMode)get(userAuthenticationMode); }
  public void setUserAuthenticationMode(BOpcUserAuthenticationMode v) { set(userAuthenticationMode, v, null); }

  public static final Property certificate = newProperty(0, "", null);
  public String getCertificate() { return getString(certificate); }
  public void setCertificate(String v) { setString(certificate, v, null); }

  public Type getNetworkType() { return BOpcUaNetwork.TYPE; }

  public static final Property points = newProperty(0, new com.tridium.opcUaClient.point.BOpcUaClientPointDeviceExt(), null);
  public static final Property alarms = newProperty(0, new com.tridium.opcUaClient.alarm.BOpcUaClientAlarmDeviceExt(), null);
  public static final Property histories = newProperty(0, new com.tridium.opcUaClient.history.BOpcUaClientHistoryDeviceExt(), null);

  /** Pinging connects to the server endpoint through the OPC UA stack: not in this stand-in. */
  public void doPing() { pingFail("no OPC UA session to " + getServerEndpointUrl()); }

  /** The nodes the last point learn found (kept on the device). */
  public Object[] getLearnedPoints()
  {
    javax.baja.sys.BValue v = get("learnedPoints");
    return v instanceof javax.baja.sys.BComponent ? ((javax.baja.sys.BComponent)v).getChildren(com.tridium.opcUaClient.point.BOpcUaLearnBase.class) : new Object[0];
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaDevice.class);
}
