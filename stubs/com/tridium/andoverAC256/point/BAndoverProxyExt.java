// Stand-in for the serial controller driver's proxy extension (com.tridium.andoverAC256.point):
// ties a point to a controller point by its assigned name. It does no communication.
package com.tridium.andoverAC256.point;

import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Ties a proxy point to a controller point by its assigned name; in this stub write sends nothing
 * and returns false, whereas the real driver exchanges values with the controller.
 */
public abstract class BAndoverProxyExt extends BProxyExt
{
  public static final Property assignedName = newProperty(0, "", null);
  public String getAssignedName() { return getString(assignedName); }
  public void setAssignedName(String v) { setString(assignedName, v, null); }

  public static final Property rawValue = newProperty(0, "", null);
  public static final Property pointOrigin = newProperty(0, "", null);
  public static final Property pointNotes = newProperty(0, "", null);

  public BAndoverProxyExt() {}
  public BAndoverProxyExt(String assignedName) { setAssignedName(assignedName); }

  public Type getDeviceExtType() { return BAndoverPointDeviceExt.TYPE; }

  public BReadWriteMode getMode() { return getParentPoint() != null && getParentPoint().isWritablePoint() ? BReadWriteMode.readWrite : BReadWriteMode.readonly; }

  public boolean write(Context cx) { return false; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAndoverProxyExt.class);
}
