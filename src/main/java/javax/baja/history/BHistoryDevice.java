/*
 * Represents one device's node in a history space's navigation tree. Its parent is the space, and
 * its children are the histories the space lists for this device, fetched again on every call.
 */
package javax.baja.history;

import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.security.BPermissions;
import javax.baja.space.BSpace;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryDevice is the node of a history space that groups the histories
 * made by one device (station).
 */
public class BHistoryDevice
  extends BObject
  implements BINavNode
{
  public BHistoryDevice(BHistorySpace space, String deviceName)
  {
    this.space = space;
    this.deviceName = deviceName;
  }

  public String getDeviceName() { return deviceName; }

  public BSpace getSpace() { return space; }

  public BPermissions getPermissions(Context cx)
  {
    // Every context gets full permissions on the device node.
    return BPermissions.all;
  }

  public String getNavName() { return deviceName; }
  public String getNavDisplayName(Context cx) { return deviceName; }
  /**
   * The device name is appended unescaped, so device north gives history:/north.
   */
  public BOrd getNavOrd() { return BOrd.make("history:/" + deviceName); }
  public BINavNode getNavParent() { return space; }
  public BINavNode[] getNavChildren() { return space.listHistories(this); }

  public BINavNode getNavChild(String name)
  {
    // Does a linear search by nav name: the first match wins, and no match gives null.
    for (BIHistory h : space.listHistories(this))
      if (h.getNavName().equals(name)) return h;
    return null;
  }

  public boolean equals(Object o)
  {
    // Equality needs the same space instance and the same name. hashCode uses only the name, which
    // stays consistent because equal devices share a name.
    return o instanceof BHistoryDevice && ((BHistoryDevice)o).deviceName.equals(deviceName)
      && ((BHistoryDevice)o).space == space;
  }

  public int hashCode() { return deviceName.hashCode(); }

  public String toString(Context cx) { return deviceName; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryDevice.class);

  private final BHistorySpace space;
  private final String deviceName;
}
