package com.tridium.history;

import javax.baja.collection.BITable;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryException;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.space.BSpace;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * BHistory is the base of the histories of a history space (local
 * database or remote station): a history id in a space, whose records are
 * read as a table.
 */
public abstract class BHistory
  extends BObject
  implements BIHistory, BITable<BHistoryRecord>
{
  /** Context asking for the display name with the device name ("device/history"). */
  public static final Context FULL_DISPLAY_NAME_CX =
    new BasicContext((Context)null, BFacets.make("fullHistoryDisplayName", BBoolean.TRUE));

  protected BHistory(BHistorySpace space, BHistoryId id)
  {
    this.space = space;
    this.id = id;
  }

  public BHistoryId getId() { return id; }

  public BSpace getSpace() { return space; }

  public BHistorySpace getHistorySpace() { return space; }

  /** Store a new config for the history; only a local history supports it. */
  public void setConfig(BHistoryConfig config)
  {
    throw new UnsupportedOperationException("Cannot set the config of " + id);
  }

  /** The records with start &lt;= timestamp &lt;= end (a null bound is open). */
  public abstract Cursor<BHistoryRecord> timeQueryCursor(BAbsTime start, BAbsTime end, boolean descending)
    throws HistoryException;

  /** Count a subscription of a history source (change &gt; 0) or its end; returns the new count. */
  public abstract int updateHistorySubscriptionCount(BComponent historySource, int change, Context cx)
    throws HistoryException;

  /** Drop the subscriptions of all history sources, such as when the history is removed. */
  public void unsubscribeAll(BFacets facets)
  {
  }

  public abstract void close();

  /**
   * The display name format of the history: the config's dynamic
   * "historyDisplayName" slot when it holds a BFormat, else null.
   */
  public static BFormat getHistoryDisplayNameFormat(BIHistory history)
  {
    try
    {
      BObject fmt = history.getConfig().get("historyDisplayName");
      return (fmt instanceof BFormat) ? (BFormat)fmt : null;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Sets the display name format of the history (null: none) in its config, and stores the config
   * in the history's database.
   */
  public static void setHistoryDisplayNameFormat(BIHistory history, BFormat format, Context cx)
  {
    if (!(history.getSpace() instanceof javax.baja.history.db.BHistoryDatabase))
      throw new IllegalStateException("Cannot reconfigure " + history.getId() + " in " + history.getSpace());
    javax.baja.history.BHistoryConfig config = (javax.baja.history.BHistoryConfig)history.getConfig().newCopy();
    if (config.get("historyDisplayName") != null) config.remove("historyDisplayName");
    if (format != null) config.add("historyDisplayName", format);
    try (javax.baja.history.db.HistoryDatabaseConnection c = ((javax.baja.history.db.BHistoryDatabase)history.getSpace()).getDbConnection(cx))
    {
      c.reconfigureHistory(config);
    }
  }

////////////////////////////////////////////////////////////////
// Nav
////////////////////////////////////////////////////////////////

  public String getNavName() { return id.getHistoryName(); }

  public String getNavDisplayName(Context cx) { return SlotPath.unescape(id.getHistoryName()); }

  public BOrd getNavOrd() { return BOrd.make("history:" + id.encodeToString()); }

  public BOrd getAbsoluteOrd() { return getNavOrd(); }

  public BOrd getOrdInSession() { return getNavOrd(); }

  public BINavNode getNavParent() { return space.getDevice(id.getDeviceName()); }

  public String toString(Context cx) { return id.encodeToString(); }

  public boolean equals(Object o)
  {
    return o instanceof BHistory && ((BHistory)o).id.equals(id) && ((BHistory)o).space == space;
  }

  public int hashCode() { return id.hashCode(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistory.class);

  private final BHistorySpace space;
  private final BHistoryId id;
}
