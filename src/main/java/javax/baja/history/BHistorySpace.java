package javax.baja.history;

import javax.baja.nav.BINavNode;
import javax.baja.space.BSpace;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistorySpace is a space of histories grouped by device (the station
 * that made them).  Its nav children are the devices; histories are read
 * and written through a connection.
 */
public abstract class BHistorySpace
  extends BSpace
{
  protected BHistorySpace()
  {
    super("history");
  }

  /** Open a connection to the space; close it when done. */
  public abstract HistorySpaceConnection getConnection(Context cx);

  /** The name of the device (station) this space is local to. */
  public abstract String getDeviceName();

  public abstract BHistoryDevice[] listDevices();

  public abstract BIHistory[] listHistories(BHistoryDevice device);

  public abstract boolean deviceExists(String deviceName);

  /** The device of the name, or null if it has no histories here. */
  public BHistoryDevice getDevice(String deviceName)
  {
    if ("^".equals(deviceName)) deviceName = getDeviceName();
    return deviceExists(deviceName) ? new BHistoryDevice(this, deviceName) : null;
  }

  /** The config of the history of the id; null when the space has no such history. */
  public BHistoryConfig getConfig(BHistoryId id) throws HistoryException
  {
    try (HistorySpaceConnection conn = getConnection(null))
    {
      BIHistory h = conn.getHistory(id);
      return h == null ? null : h.getConfig();
    }
  }

  public BINavNode[] getNavChildren() { return listDevices(); }

  public BINavNode getNavChild(String name)
  {
    return getDevice(name);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistorySpace.class);
}
