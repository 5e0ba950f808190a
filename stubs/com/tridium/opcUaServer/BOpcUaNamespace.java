// Stand-in for the OPC UA server driver's namespace (a device of the server) (com.tridium.opcUaServer).
package com.tridium.opcUaServer;

import com.tridium.ndriver.BNDevice;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOpcUaNamespace extends BNDevice
{
  public static final Property namespaceUrl = newProperty(0, "", null);
  public String getNamespaceUrl() { return getString(namespaceUrl); }
  public void setNamespaceUrl(String v) { setString(namespaceUrl, v, null); }

  public Type getNetworkType() { return BOpcUaServer.TYPE; }

  public static final Property points = newProperty(0, new com.tridium.opcUaServer.point.BOpcUaServerPointDeviceExt(), null);
  public static final Property alarms = newProperty(0, new com.tridium.opcUaServer.event.BOpcUaServerAlarmDeviceExt(), null);

  /** A namespace of this station's own server: always reachable. */
  public void doPing() { pingOk(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaNamespace.class);
}
