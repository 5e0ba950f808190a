/*
 * Presents a history database's configurations as a table of BHistoryConfig rows whose columns are
 * the config's properties. Each call to cursor() wraps the database cursor in a ConfigTableCursor,
 * which skips configs lacking operator read permission and those the optional filter rejects. The
 * cursor's context merges the table's context with facets from the inner cursor's context.
 */
package com.tridium.history.db;

import com.tridium.bql.collection.ColumnUtil;
import com.tridium.history.HistoryBqlRow;

import javax.baja.collection.AbstractTableCursor;
import javax.baja.collection.ColumnList;
import javax.baja.collection.Row;
import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.nre.util.IFilter;
import javax.baja.security.BPermissions;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This system table returns the list of histories from a history database in BHistoryConfig format.
 */
public class BSysHistories
  extends BSystemTable<BHistoryConfig>
{
  /**
   * Create a BSysHistories Table to return the list of histories from a
   * history database in BHistoryConfig format.
   */
  public BSysHistories(BHistoryDatabase db, Context cx) { this(db, cx, null); }
  /**
   * A null filter lets every config with operator read through; db must be non-null before
   * cursor() is called.
   */
  public BSysHistories(BHistoryDatabase db, Context cx, IFilter filter)
  {
    this.db = db;
    this.cx = cx;
    this.filter = filter;
  }

  /**
   * Two tables wrapping the same database instance are equal even with different contexts or
   * filters; if either db is null, only identity counts.
   */
  public boolean equals(Object o)
  {
    if (!(o instanceof BSysHistories)) return false;

    BSysHistories other = (BSysHistories)o;

    // if can compare underlying db, do so else compare identity
    if (db != null && other.db != null) return db == other.db;
    return this == o;
  }

  public int hashCode()
  {
    // Matches equals: tables sharing a db hash alike, and db-less tables fall back to identity
    // hashing.
    return db != null ? db.hashCode() : super.hashCode();
  }

  public TableCursor<BHistoryConfig> cursor()
  {
    // Each call opens a fresh database cursor, which the returned cursor closes in closeCursor.
    return new ConfigTableCursor(this, db.cursor(), filter);
  }

  public ColumnList getColumns()
  {
    return ColumnUtil.getPropertyColumns(BHistoryConfig.TYPE);
  }

  public BFacets getTableFacets() { return BFacets.NULL; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSysHistories.class);
  
  ///.////////////////////////////////////////////////////////////////////////////////
  // Table Cursor
  //.///////////////////////////////////////////////////////////////////////////////

  private static class ConfigTableCursor
    extends AbstractTableCursor<BHistoryConfig>
  {
    public ConfigTableCursor(BSysHistories table, Cursor<BHistoryConfig> inner, IFilter filter)
    {
      super(table);
      this.inner = inner;
      this.filter = filter;
      Context innerCx = inner.getContext();
      // Table context without facets is replaced by the inner one; with a null table context the
      // inner context is used unchanged; otherwise the table context wins, gaining the inner
      // facets when they are non-null.
      if (table.cx == null)
      {
        cx = innerCx;
      }
      else if(innerCx == null || innerCx.getFacets() == null || innerCx.getFacets().isNull() )
      {
        cx = table.cx;
      }
      else
      {
        cx = new BasicContext(table.cx, innerCx.getFacets());
      }
    }    
    public Context getContext() { return cx; }
    
    protected boolean advanceCursor()
    {
      // Advances past rejected configs and returns false once the inner cursor is exhausted.
      while (inner.next())
      {
        BHistoryConfig config = (BHistoryConfig)inner.get();
        // Permissions are checked before the filter, so the filter never sees configs the caller
        // cannot read.
        BPermissions p = BLocalHistoryDatabase.getPermissionsForId(((BSysHistories)getTable()).db, config.getId(), getContext());
        if (p.hasOperatorRead())
        {
          if (filter == null || filter.accept(config))
            return true;
        }
      }
      return false;
    }

    public Row<BHistoryConfig> row()
    {
      // Only meaningful after advanceCursor returned true, since it reads the inner cursor's
      // current config.
      return new HistoryBqlRow<BHistoryConfig>(getTable(), inner.get());
    }

    protected void closeCursor()
    {
      inner.close();
    }

    private final Cursor<BHistoryConfig> inner;
    private final IFilter filter;
    private final Context cx;
  }

  private final BHistoryDatabase db;
  private final Context cx;
  private final IFilter filter;
}
