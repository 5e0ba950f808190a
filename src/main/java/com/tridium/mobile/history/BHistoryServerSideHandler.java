package com.tridium.mobile.history;

import com.tridium.history.BRootHistoryFolder;

import java.util.Arrays;
import java.util.Comparator;

import javax.baja.box.BIServerSideCallHandler;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryGroupings;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryScheme;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BSingleton;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BAbsTimeRange;
import javax.baja.util.BTypeSpec;
import javax.baja.util.BUnrestrictedFolder;

/**
 * BHistoryServerSideHandler is a singleton that handles any server side architecture
 * for the BOX request for the mobile history app.
 */
public final class BHistoryServerSideHandler
    extends BSingleton
    implements BIServerSideCallHandler
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BHistoryServerSideHandler() {}

////////////////////////////////////////////////////////////////
// BIServerSideCallHandler
////////////////////////////////////////////////////////////////
  /**
   * Determines the start and end timestamps for the specified Ord, either
   * from its start and end parameters or from the history database.
   *
   * @param component - the component the call is made on
   * @param arg - the ord to get the start and end timestamps for.
   * @param cx
   * @return a BAbsTimeRange object containing the start and end time.
   * A default range is returned if the argument is not an ord or has no history query.
   */
  public BValue getHistoryRange(BComponent component, BValue arg, Context cx)
  {
    BOrd ord = BOrd.NULL;
    String query;
    BAbsTimeRange rslt = new BAbsTimeRange();

    if (arg instanceof BOrd)
    {
      ord = (BOrd)arg;
      OrdQuery[] queries = ord.parse();
      for (int i = 0; i < queries.length; i++)
      {
        OrdQuery q = queries[i];

        if (q.getScheme().equals(BHistoryScheme.INSTANCE.getId()))
        {
          query = q.getBody(); // ord query

          BAbsTime start = BAbsTime.DEFAULT;
          BAbsTime end = BAbsTime.DEFAULT;

          //check for a query for specific time
          int index = query.indexOf('?');
          if(index > 0)
          {
            String paramString = query.substring(index+1);
            query = query.substring(0, index);

            int startIndex = paramString.indexOf(QUERY_PARAM_START);
            int endIndex = paramString.indexOf(QUERY_PARAM_END);

            if ( startIndex > 0 && endIndex > 0)
            {
              //strip any possible subsequent params out of the specified fields.
              String startParam = paramString.substring(startIndex);
              String startTime = startParam.substring(QUERY_PARAM_START.length(), startParam.indexOf(";") - 1);

              String endParam = paramString.substring(endIndex);
              String endTime = endParam.substring(QUERY_PARAM_END.length(), endParam.indexOf(";") - 1);

              try
              {
                start = (BAbsTime)start.decodeFromString(startTime);
                end = (BAbsTime)end.decodeFromString(endTime);

                rslt.setStartTime(start);
                rslt.setEndTime(end);
                return rslt;
              }
              catch (Exception ex)
              {
                log.error("failed to parse time query data for history query: " + q.toString(), ex);
              }
            }
          }

          //if we don't have specific time, bother the database. Could happen if ord
          //doesn't specify which date to view. Ex. "history:|id|history:/alarm"
          BHistoryService hService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
          BHistoryId id = BHistoryId.make(query);
          BHistoryDatabase hdb = hService.getDatabase();

          try (HistoryDatabaseConnection conn = hdb.getDbConnection(cx))
          {
            BIHistory history = conn.getHistory(id);
            start = conn.getFirstTimestamp(history);
            end = conn.getLastTimestamp(history);

            rslt.setStartTime(start);
            rslt.setEndTime(end);
          }

          break;
        } //END IF HistoryScheme
      } //END FOR
    } // END arg instanceof BOrd

    return rslt;
  }

  public BValue getHistoryNavList(BComponent component, Context context)
  {
    //get the root nav node.
    BHistoryService hService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BINavNode[] list = hService.getDatabase().getNavChildren();
    return encodeNavNodePaths(list, context);
  }

  public BValue getNavChildren(BComponent component, BValue arg, Context cx)
  {
    BOrd ord = (BOrd)arg;

    BObject obj = ord.get();
    if ( obj instanceof  BINavNode)
    {
      BINavNode node = (BINavNode)obj;
      return encodeNavNodePaths(node.getNavChildren(), cx);
    }
    return null;
  }

  public BValue getOrdDisplayName(BComponent comp, BValue arg, Context cx)
  {
    BOrd ord = (BOrd)arg;
    BINavNode n = (BINavNode)ord.get();
    return BString.make(n.getNavDisplayName(cx));
  }

  public BValue getDeviceHistories(BComponent comp, BValue arg, Context cx)
  {
    if ( null == arg )
        return null;

    String nodeMatch = arg.toString();

    // the device portion of a history id is a slot name
    if ( !SlotPath.isValidName(nodeMatch) )
        return null;

    //get the histories for that device.
    String bql = new StringBuilder()
        .append("history:|bql:select ")
        .append(COL_ID)
        .append(" where ")
        .append(COL_ID)
        .append(" like ")
        .append("'/")
        .append(nodeMatch)
        .append("/%' ")
        .append("order by ")
        .append(COL_ID)
        .toString();

    BOrd o = BOrd.make(bql);
    BITable table = (BITable) o.get();

    return encodeDeviceNavPaths(table, cx);
  }

////////////////////////////////////////////////////////////////
// Javascript Encoding Helpers
////////////////////////////////////////////////////////////////
  private static BComponent encodeNavNodePaths(BINavNode[] list, Context cx)
  {
    Arrays.sort(list, new SortNavNodesByDisplay(cx));

    BHistoryService hService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BHistoryGroupings prop = hService.getHistoryGroupings();
    BComponent rslt = new BComponent();

    // hold one history connection until all nodes are encoded
    try (HistoryDatabaseConnection conn = hService.getDatabase().getDbConnection(cx))
    {
      for( int i = 0; i < list.length; i++ )
      {
        BINavNode n = list[i];

        // skip any nodes that are protected and do not have read access
        BPermissions perms;
        if( n instanceof BIProtected )
        {
          perms = cx.getUser().getPermissionsFor((BIProtected)n);
          if( !perms.hasOperatorRead() )
          {
            continue;
          }
        }

        BComponent o = new BUnrestrictedFolder();
        BFacets fcs = BFacets.NULL;

        //get the nav ord.
        BOrd nordInSpace = n.getNavOrd();

        //check if the node is a history. If so, we have additional columns.
        BObject obj2 = nordInSpace.get();

        if (obj2 instanceof BIHistory)
        {
          BIHistory history = (BIHistory)obj2;

          BHistoryId id = history.getId();
          BAbsTime start = conn.getFirstTimestamp(history);
          BAbsTime end = conn.getLastTimestamp(history);
          BTypeSpec type = history.getRecordType();

          fcs = BFacets.make(FACETS_START_TIME, start, FACETS_END_TIME, end);

          o.add(SlotPath.escape(COL_REC_TYPE), type.newCopy(true));
          o.add(SlotPath.escape(COL_ID), BString.make(id.getHistoryName()));

        }

        OrdQuery[] ordQ = nordInSpace.parse();

        for (int j =0; j <ordQ.length; j++)
        {
          //this code is just getting the History portion of the ord.
          OrdQuery q = ordQ[j];
          if (q.getScheme().equals(BHistoryScheme.INSTANCE.getId()))
          {
            nordInSpace = BOrd.make(q);
            break;
          }
        }

        o.add(SlotPath.escape(COL_ORD), nordInSpace.newCopy(true));

        String displayName = n.getNavDisplayName(cx);

        //for root folders, use the display name of the matching history grouping.
        if (n instanceof BRootHistoryFolder)
        {
          Property p = prop.getProperty(displayName);
          if (p != null)
          {
            displayName = prop.getDisplayName(p, cx);
          }
        }

        o.add(SlotPath.escape(COL_DISPLAY), BString.make(displayName));

        rslt.add("row?", o, 0, fcs, null);
      }
    }

    return rslt;
  }
  private static BComponent encodeDeviceNavPaths(BITable table, Context cx)
  {
    BHistoryService hService = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    BComponent rslt = new BComponent();

    Column[] cols = table.getColumns().list();

    // hold one history connection until all rows are encoded
    try(TableCursor cursor = table.cursor();)
    {
      try (HistoryDatabaseConnection conn = hService.getDatabase().getDbConnection(cx);)
      {
        while (cursor.next())
        {
          BComponent o = new BUnrestrictedFolder();
          BPermissions perms = BPermissions.DEFAULT;

          for (int j = 0; j < cols.length; j++)
          {
            BObject val = (BObject) cursor.cell(cols[j]);
            if (val instanceof BHistoryId)
            {
              BHistoryId id = (BHistoryId) val;
              BIHistory history = conn.getHistory(id);

              if (history instanceof BIProtected)
              {
                perms = cx.getUser().getPermissionsFor((BIProtected) history);
                if (!perms.hasOperatorRead())
                {
                  //skip histories the user cannot read.
                  continue;
                }
              }
              BAbsTime start = conn.getFirstTimestamp(history);
              BAbsTime end = conn.getLastTimestamp(history);
              BFacets fcs = BFacets.make(FACETS_START_TIME, start, FACETS_END_TIME, end);

              BTypeSpec type = history.getRecordType();
              o.add(COL_DISPLAY, BString.make(history.getNavDisplayName(cx)));
              o.add(COL_ORD, history.getOrdInSpace());
              o.add(COL_REC_TYPE, type.newCopy(true));
              o.add(COL_ID, BString.make(id.getHistoryName()));

              rslt.add("row?", o, 0, fcs, null);
            }
          }
        }
      }
    }
    return rslt;

  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final BHistoryServerSideHandler INSTANCE = new BHistoryServerSideHandler();

  private static final Log log = Log.getLog("MobileHistoryApp");

  private static final String COL_ID = "id";
  private static final String COL_REC_TYPE = "recordType";
  private static final String COL_DISPLAY = "displayName";
  private static final String COL_ORD = "ord";

  private static final String QUERY_PARAM_END = "end=";
  private static final String QUERY_PARAM_START = "start=";

  private static final String FACETS_END_TIME = "END_TIME";
  private static final String FACETS_START_TIME = "START_TIME";

////////////////////////////////////////////////////////////////
// Types
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BHistoryServerSideHandler.class);

////////////////////////////////////////////////////////////////
// Inner Classes
////////////////////////////////////////////////////////////////


  /**
   * Sorts the Nav nodes alphabetically by their nav display name.
   */
  private static class SortNavNodesByDisplay implements Comparator<BINavNode>
  {
    private Context cx;
    public SortNavNodesByDisplay(Context cx) {this.cx = cx;}

    @Override
    public int compare(BINavNode a, BINavNode b)
    {
      if(a== null) return b == null? 0: 1;
      if(b== null) return -1;

      String aStr = a.getNavDisplayName(cx);
      String bStr = b.getNavDisplayName(cx);

      return aStr.compareTo(bStr);
    }
  }
}
