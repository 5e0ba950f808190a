// Stand-in for the OPC UA client driver's discovered server endpoint (com.tridium.opcUaClient.learn).
package com.tridium.opcUaClient.learn;

import javax.baja.sys.BComponent;
import com.tridium.opcUaCore.enums.BSecurityMode;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOpcUaClientLearnDeviceEntry extends BComponent
{
  public static final Property serverName = newProperty(0, "", null);
  public String getServerName() { return getString(serverName); }
  public void setServerName(String v) { setString(serverName, v, null); }

  public static final Property serverEndpointUrl = newProperty(0, "", null);
  public String getServerEndpointUrl() { return getString(serverEndpointUrl); }
  public void setServerEndpointUrl(String v) { setString(serverEndpointUrl, v, null); }

  public static final Property securityMode = newProperty(0, BSecurityMode.none, null);
  public BSecurityMode getSecurityMode() { return (BSecurityMode)get(securityMode); }
  public void setSecurityMode(BSecurityMode v) { set(securityMode, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaClientLearnDeviceEntry.class);
}
