/*
 * Represents a history that lives in another station and is reached through the BFoxHistorySpace
 * that owns it. Config lookups, time-range queries and subscription-count updates are delegated to
 * that space, while full-table cursors and table facets open a connection on the space and run an
 * unbounded time query. Record type, permissions and display name come from the constructor, and
 * record type and columns are filled lazily from the remote config when first needed. Category
 * mask lookups are not supported and throw.
 */
package com.tridium.history.fox;

import com.tridium.history.BHistory;
import com.tridium.history.collection.HistoryColumns;

import javax.baja.bql.RemoteQueryable;
import javax.baja.category.BCategoryMask;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.HistoryException;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public class BFoxHistory extends BHistory implements RemoteQueryable
{
  public static final Type TYPE = Sys.loadType(BFoxHistory.class);
  public Type getType() { return TYPE; }

  /**
   * Passes a null display name, so getNavDisplayName later derives one from the history name.
   */
  public BFoxHistory(BFoxHistorySpace space, BHistoryId id, BTypeSpec recType, BPermissions permissions) {
    this(space, id, recType, permissions, null);
  }

  public BFoxHistory(BFoxHistorySpace space, BHistoryId id, BTypeSpec recType, BPermissions permissions, String displayName)
  {
    super(space, id);
    this.recType = recType;
    this.permissions = permissions;
    this.displayName = displayName;
  }

  private BFoxHistorySpace fox() { return (BFoxHistorySpace)getSpace(); }

// Service Accessors
//////////////////////////////////////////////////////////////////

  public BTypeSpec getRecordType()
  {
    // A null record type from the constructor is resolved once from the remote config and cached,
    // so later calls skip that lookup.
    if (recType == null) recType = getConfig().getRecordType();

    return recType;
  }

// Queries
////////////////////////////////////////////////////////////////

  public void close()
  {
  }

  /**
   * Ignores the context; the constructor argument always replaces the field default of all
   * permissions, even when it is null.
   */
  public BPermissions getPermissions(Context cx)
  {
    return permissions;
  }

  public BCategoryMask getAppliedCategoryMask() {
    throw new BajaRuntimeException("Categories are unavailable in a remote VM.");
  }

  public BCategoryMask getCategoryMask() {
    throw new BajaRuntimeException("Categories are unavailable in a remote VM.");
  }

  public BHistoryConfig getConfig()
    throws HistoryException
  {
    return fox().getConfig(getId());
  }

  /**
   * A HistoryException is rethrown unchanged, and any other failure, such as a channel error, is
   * wrapped in one so callers only handle that type.
   */
  @Override
  public Cursor<BHistoryRecord> timeQueryCursor(BAbsTime start, BAbsTime end, boolean descendingOrder) throws HistoryException {
    try
    {
      return fox().channel().timeQuery(getId(), descendingOrder, start, end);
    }
    catch (HistoryException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new HistoryException(e);
    }
  }

  /**
   * Uses the same exception wrapping as timeQueryCursor; the returned count comes from the remote
   * side.
   */
  @Override
  public int updateHistorySubscriptionCount(BComponent source, int change, Context cx) throws HistoryException
  {
    try
    {
      return fox().channel().updateHistorySubscriptionCount(getId(), source, change, cx);
    }
    catch (HistoryException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new HistoryException(e);
    }
  }

  public BObject bqlQuery(BOrd query)
  {
    return ((BFoxHistorySpace)getSpace()).bqlQuery(query);
  }

  @Override
  public TableCursor<BHistoryRecord> cursor()
  {
    // Null start and end ask for the whole history; the connection is closed when the try block
    // exits, right after the cursor is obtained.
    try(HistorySpaceConnection cx = ((BFoxHistorySpace)getSpace()).getConnection(null)) {
      return cx.timeQuery(this, null, null).cursor();
    }
  }

  @Override
  public ColumnList getColumns()
  {
    // Built from the config on first use and cached, so a later config change is not reflected
    // here.
    if (columns == null) this.columns = HistoryColumns.getColumns(this.getConfig());
    return columns;
  }

  @Override
  public BFacets getTableFacets()
  {
    try(HistorySpaceConnection cx = ((BFoxHistorySpace)getSpace()).getConnection(null)) {
      return cx.timeQuery(this, null, null).getTableFacets();
    }
  }

  public String getNavDisplayName(Context cx)
  {
    // A BBoolean true under the fullHistoryDisplayName facet asks for a device-qualified name; a
    // missing context or facet keeps the short name.
    boolean fullHistoryDisplayName = false;
    if(cx != null)
    {
      BObject flag = cx.getFacet("fullHistoryDisplayName");
      if(flag instanceof BBoolean)
      {
        fullHistoryDisplayName = ((BBoolean)flag).getBoolean();
      }
    }

    if(displayName == null)
    {
      // Cached after the first call, so the unescaped history name is computed only once.
      displayName = SlotPath.unescape(getId().getHistoryName());
    }

    if(fullHistoryDisplayName)
    {
      StringBuffer sb = new StringBuffer();
      sb.append(SlotPath.unescape(getId().getDeviceName())).append('/');
      // The device prefix is added only when missing; device "dev" with name "temp" gives
      // "dev/temp", while a name already "dev/temp" is returned as is.
      if(!displayName.startsWith(sb.toString()))
      {
        sb.append(displayName);
        return sb.toString();
      }
    }
    return displayName;
  }

  @Override
  public boolean equals(Object obj)
  {
    // Adds a display name check to the base equality, so two histories the base class finds equal
    // still differ if their display names differ.
    if(super.equals(obj))
    {
      if(!(obj instanceof BFoxHistory)) return false;
      
      BFoxHistory fh  = (BFoxHistory)obj;
      return (displayName == fh.displayName) || (displayName != null && displayName.equals(fh.displayName));
    }
    return false;
  }

  private BTypeSpec recType;
  private BPermissions permissions = BPermissions.all;
  private String displayName;
  private ColumnList columns;
}
