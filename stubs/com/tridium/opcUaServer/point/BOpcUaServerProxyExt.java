// Stand-in for the OPC UA server driver's proxy extension: a station point exposed as a node (com.tridium.opcUaServer.point).
package com.tridium.opcUaServer.point;

import com.tridium.ndriver.point.BNProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.sys.Context;
import javax.baja.naming.BOrd;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOpcUaServerProxyExt extends BNProxyExt
{
  public static final Property uaNodeId = newProperty(0, "", null);
  public String getUaNodeId() { return getString(uaNodeId); }
  public void setUaNodeId(String v) { setString(uaNodeId, v, null); }

  public static final Property localPoint = newProperty(0, BOrd.NULL, null);
  public BOrd getLocalPoint() { return (BOrd)get(localPoint); }
  public void setLocalPoint(BOrd v) { set(localPoint, v, null); }

  public static final Property localPointSlot = newProperty(0, "out", null);
  public String getLocalPointSlot() { return getString(localPointSlot); }
  public void setLocalPointSlot(String v) { setString(localPointSlot, v, null); }

  public Type getDeviceExtType() { return BOpcUaServerPointDeviceExt.TYPE; }
  public BReadWriteMode getMode() { return BReadWriteMode.readonly; }
  public boolean write(Context cx) { return false; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaServerProxyExt.class);
}
