// Stand-in for the OPC UA client driver's proxy extension of a point: one server variable node (com.tridium.opcUaClient.point).
package com.tridium.opcUaClient.point;

import com.tridium.ndriver.point.BNProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOpcUaClientProxyExt extends BNProxyExt
{
  public static final Property uaNodeId = newProperty(0, "", null);
  public String getUaNodeId() { return getString(uaNodeId); }
  public void setUaNodeId(String v) { setString(uaNodeId, v, null); }

  public static final Property uaStatusCode = newProperty(0, "", null);
  public String getUaStatusCode() { return getString(uaStatusCode); }
  public void setUaStatusCode(String v) { setString(uaStatusCode, v, null); }

  public static final Property arrayIndex = newProperty(0, "", null);
  public String getArrayIndex() { return getString(arrayIndex); }
  public void setArrayIndex(String v) { setString(arrayIndex, v, null); }

  public static final Property arrayDimensions = newProperty(0, "", null);
  public String getArrayDimensions() { return getString(arrayDimensions); }
  public void setArrayDimensions(String v) { setString(arrayDimensions, v, null); }

  public Type getDeviceExtType() { return BOpcUaClientPointDeviceExt.TYPE; }
  public BReadWriteMode getMode() { return getParentPoint() != null && getParentPoint().isWritablePoint() ? BReadWriteMode.readWrite : BReadWriteMode.readonly; }
  /** Writes go to the server through the driver's session: none in this stand-in. */
  public boolean write(Context cx) { return false; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpcUaClientProxyExt.class);
}
