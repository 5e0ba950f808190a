/*
 * History node for one table in the local history database. It answers navigation, permission and
 * query calls by delegating to a cached TableHandle that getTable() resolves from the database by
 * id. Config reads and writes, time queries, BQL queries and subscription counting all go through
 * that handle. The cursor, column and facet calls instead open a history space connection and use
 * a timeQuery result over the whole time range. getTable() looks the table up again whenever the
 * cached handle is missing or no longer bound.
 */
package com.tridium.history.db;

import com.tridium.history.BHistory;

import javax.baja.bql.BqlQuery;
import javax.baja.bql.Queryable;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistorySpace;
import javax.baja.history.HistoryException;
import javax.baja.history.HistoryNotFoundException;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BTypeSpec;

/**
 * BLocalDbHistory represents the local history table within a database.
 */

public class BLocalDbHistory
  extends BHistory
  implements Queryable
{
///////////////////////////////////////////////////////////////////////////////////////
// public
///////////////////////////////////////////////////////////////////////////////////////

  /**
   * Construct with database and id reference.
   */
  public BLocalDbHistory(BLocalHistoryDatabase db, BHistoryId id)
  {
    super(db, id);
  }


///////////////////////////////////////////////////////////////////////////////////////
// Overrides
///////////////////////////////////////////////////////////////////////////////////////

  public String getNavDisplayName(Context cx)
  {
    // A missing context or a facet that is not a BBoolean leaves the short name.
    boolean fullHistoryDisplayName = false;
    if (cx != null)
    {
      BObject o = cx.getFacet("fullHistoryDisplayName");
      if (o instanceof BBoolean)
          fullHistoryDisplayName = ((BBoolean)o).getBoolean();
    }

    String bireHistoryDisplayName = null;
    // A configured display-name format takes precedence; otherwise the history name from the id is
    // unescaped. With the facet set, the device name is prefixed, e.g. device "AHU1" and name
    // "Temp" give "AHU1/Temp".
    BFormat fmt = BHistory.getHistoryDisplayNameFormat(this);
    if( fmt != null )
      bireHistoryDisplayName = fmt.format(this, cx);
    else
      bireHistoryDisplayName = SlotPath.unescape(getId().getHistoryName());

    if (fullHistoryDisplayName)
    {
      StringBuffer sb = new StringBuffer();
      sb.append(SlotPath.unescape(getId().getDeviceName()));
      sb.append('/');
      sb.append(bireHistoryDisplayName);
      return sb.toString();
    }
    else
    {
      return bireHistoryDisplayName;
    }
  }

  /**
   * Return permissions determined from Context.
   */
  public BPermissions getPermissions(Context cx)
  {
    // With no context, or no user on it, BPermissions.all is returned.
    if (cx != null && cx.getUser() != null)
        return cx.getUser().getPermissionsFor(this);
    return BPermissions.all;
  }

  public BTypeSpec getRecordType() { return getConfig().getRecordType(); }

  /**
   * Config is not stored on this object; reads and writes go to the table, so they throw
   * HistoryException when the table cannot be found.
   */
  public BHistoryConfig getConfig() throws HistoryException { return getTable().getConfig(); }

  public void setConfig(BHistoryConfig config) { getTable().setConfig(config); }

  public TableCursor<BHistoryRecord> cursor()
  {
    // Each of these three methods opens a connection, asks for a whole-range timeQuery result and
    // returns one part of it; the connection closes when the method returns.
    try (HistorySpaceConnection conn = ((BHistorySpace)getSpace()).getConnection(null))
    { return conn.timeQuery(this, null, null).cursor();  }
  }

  public ColumnList getColumns()
  {
    try (HistorySpaceConnection conn = ((BHistorySpace)getSpace()).getConnection(null))
    { return conn.timeQuery(this, null, null).getColumns();  }
  }

  public BFacets getTableFacets()
  {
    try (HistorySpaceConnection conn = ((BHistorySpace)getSpace()).getConnection(null))
    { return conn.timeQuery(this, null, null).getTableFacets();  }
  }

  public Cursor<BHistoryRecord> timeQueryCursor(BAbsTime start, BAbsTime end, boolean descending)
  {
    // calling getTable() may throw an exception,
    // but the cursor() API does not throw
    return getTable().timeQuery(start, end, descending);
  }

  public BObject bqlQuery(OrdTarget base, OrdQuery q)
  {
    BqlQuery query = (BqlQuery)q;
    // The result only stores the query; it runs through doBqlQuery() when a cursor is requested.
    return new BHistoryQueryResult(this, query);
  }

  /**
   * Package-private so BHistoryQueryResult can run the query against the table.
   */
  Cursor<BHistoryRecord> doBqlQuery(BqlQuery query)
  {
    // calling getTable() may throw an exception, but the cursor() API does not throw
    return getTable().bqlQuery(query);
  }



///////////////////////////////////////////////////////////////////////////////////////
// BComponent
///////////////////////////////////////////////////////////////////////////////////////

/**
 * Override fw() so that code 1200 returns the TableHandle.
 */
  public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    if (x == 1200)
      return getTable();

    // Every other code goes to BHistory unchanged.
    return super.fw(x, a, b, c, d);
  }


  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalDbHistory.class);

///////////////////////////////////////////////////////////////////////////////////////
// BIPollableHistorySource
///////////////////////////////////////////////////////////////////////////////////////

  public void close()
  {
    // intentionally do nothing
  }

  /**
   * Synchronized on this history like getTable(); the table then applies its own locks and returns
   * the distinct source count, or 0 while it is closed.
   */
  public synchronized int updateHistorySubscriptionCount(BComponent historySource, int change, Context cx)
  {
    return getTable().updateHistorySubscriptionCount(historySource, change);
  }

///////////////////////////////////////////////////////////////////////////////////////
// Table Access
///////////////////////////////////////////////////////////////////////////////////////

  protected synchronized TableHandle getTable()
    throws HistoryException
  {
    // A cached handle is reused only while bound; once it is unbound by the table reopening or
    // closing, the table is looked up again by id.
    if (tableHandle == null || !tableHandle.isBound())
    {
      BLocalHistoryDatabase db = (BLocalHistoryDatabase)getHistorySpace();

      BHistoryDbTable table = db.getTable(getId());
      if (table == null)
        throw new HistoryNotFoundException(getId());

      // Rejects a table whose config id differs from this history's id.
      if (!table.getConfig().getId().equals(getId()))
        throw new HistoryException("id mismatch " + table.getConfig().getId() + " != " + getId());

      tableHandle = table.getTableHandle();
    }
    // getTableHandle() returns null while the table is not open, so that case ends here with
    // HistoryNotFoundException.
    if (tableHandle == null)
      throw new HistoryNotFoundException(getId());
    return tableHandle;
  }

///////////////////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////////////////

  private TableHandle tableHandle;
}
