/*
 * Serves a virtual component as a BQL grid by turning its query into a map of column descriptors
 * and permitted row ORD strings, then into a GridModel. In a station, resolve calls resolveQuery
 * directly with the caller's context. Elsewhere it calls resolveQuery as an RPC over the fox
 * session's sys channel. resolveQuery prepends a slotPath column to the component's query and runs
 * the query through the comms adapter. It maps each row's slot path to a virtual ORD under the
 * gateway and drops rows the user cannot read. Model batch-resolves those ORDs against the base
 * and serves one target per row.
 */
package com.tridium.report.grid.virtual;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.BSysChannel;
import com.tridium.nv.BNiagaraVirtualComponent;
import com.tridium.nv.INiagaraVirtualCommsAdapter;
import com.tridium.report.grid.GridCompUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.baja.agent.AgentList;
import javax.baja.bql.BqlQuery;
import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.category.BICategorizable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.Row;
import javax.baja.collection.TableCursor;
import javax.baja.data.BIDataTable;
import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.report.grid.BIGrid;
import javax.baja.report.grid.GridModel;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.security.BPermissions;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.BFormat;
import javax.baja.virtual.BVirtualGateway;
import javax.baja.virtual.VirtualPath;

@NiagaraType(agent = @AgentOn(types = { "report:BqlGrid" }))
public class BNiagaraVirtualBqlGrid
  extends BNiagaraVirtualComponent
  implements BIGrid
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(com.tridium.report.grid.virtual.BNiagaraVirtualBqlGrid.class);

  /////////////////////////////////////////////////////////////
  // BIGrid
  /////////////////////////////////////////////////////////////

  @Override
  @SuppressWarnings("unchecked")
  public GridModel resolve(BObject base, Context cx)
  {
    // The empty default means any failure still yields a grid, with zero rows and zero columns.
    Map<String, Collection<?>> model = Collections.emptyMap();
    try
    {
      // In a station the query runs locally with the caller's context, so rows are filtered by the
      // user's permissions.
      if (Sys.isStation())
      {
        model = this.resolveQuery(cx);
      }
      else
      {
        // The RPC targets this same component by nav ORD. An absent RPC result also becomes the
        // empty map.
        model = (Map<String, Collection<?>>)this.getSysChannel()
          .niagaraRpc(this.getNavOrd(), "resolveQuery")
          .orElse(Collections.emptyMap());
      }
    }
    catch (Exception err)
    {
      // Errors are logged rather than thrown, so callers always get a Model built from whatever
      // map was reached.
      LOG.log(Level.WARNING, "Could not resolve virtual query", err);
    }

    return new Model(model, base, cx);
  }

  // Grid model whose columns and formats come from the query map and whose rows are the resolved
  // row ORDs.
  private static final class Model
    extends GridModel
  {
    @SuppressWarnings("unchecked")
    private Model(Map<String, Collection<?> > model, BObject base, Context cx)
    {
      // Each entry holds the name and displayName keys written by resolveQuery, and the literal
      // key matches COLUMNS.
      this.columns = (List<Map<String, String>>)model.getOrDefault("columns", Collections.emptyList());

      // One format per column, built from the column name: a column named out gets the pattern
      // %out%.
      this.formats = columns.stream()
        .map(col -> BFormat.make("%" + col.get(NAME) + "%"))
        .collect(Collectors.toList());

      List<BOrd> ords = ((List<String>)model.getOrDefault(ROWS, Collections.emptyList())).stream()
        .map(BOrd::make)
        .collect(Collectors.toList());

      // All row ORDs are resolved in a single batch against the base object using the caller's
      // context.
      BatchResolve resolve = new BatchResolve(ords.toArray(new BOrd[ords.size()]))
        .resolve(base, cx);

      // An unresolved ORD keeps its index as a null target, so the row count always equals the
      // number of ORD strings received.
      this.targets = IntStream.range(0, ords.size())
        .mapToObj(i -> resolve.isResolved(i) ? resolve.getTarget(i) : null)
        .collect(Collectors.toList());
    }

    @Override
    public int getRowCount() { return this.targets.size(); }

    @Override
    public int getColumnCount() { return this.columns.size(); }

    @Override
    public String getColumnName(int col) { return this.columns.get(col).get(NAME) + ""; }

    @Override
    public BFormat getColumnFormat(int col) { return this.formats.get(col); }

    /**
     * The column is ignored because every cell in a row shares the row's target, and the column's
     * format picks the value.
     */
    @Override
    public OrdTarget getTargetAt(int row, int col) { return this.targets.get(row); }

    @Override
    public BObject getObjectAt(int row, int col)
    {
      OrdTarget target = this.getTargetAt(row, col);
      return target == null ? null : target.get();
    }

    private List<Map<String, String>> columns;
    private List<BFormat> formats;
    private List<OrdTarget> targets;
  }

  // Reachable over box and fox transports by callers holding read permission on this component.
  @NiagaraRpc(transports = {
    @Transport(type = TransportType.box),
    @Transport(type = TransportType.fox)
  }, permissions = "r")
  public Map<String, Collection<?>> resolveQuery(Context cx)
    throws Exception
  {
    BVirtualGateway gateway = this.getVirtualGateway();
    if (gateway == null)
    {
      throw new IllegalStateException("Cannot find gateway");
    }
    // With no user in the context, the predicate accepts every row.
    BUser user = (cx != null ? (BUser)cx.getUser() : null);
    BCategoryService categoryService = (BCategoryService)Sys.getService(BCategoryService.TYPE);

    // The gateway's session-relative ORD becomes the base of every row ORD.
    return resolveQuery(this.getComms()
      , gateway.getNavOrd().relativizeToSession()
      , user == null ? ord -> true : ord -> canReadOrd(ord, categoryService, gateway, user)
      , cx);
  }

  @SuppressWarnings("unchecked")
  private Map<String, Collection<?>> resolveQuery(INiagaraVirtualCommsAdapter comms, BOrd baseOrd, Predicate<BOrd> permissionChecker, Context cx)
    throws Exception
  {
    // The slots are loaded and the component leased before getQueryOrd reads the query slot.
    this.loadSlots();
    this.lease();

    BOrd query = this.getQueryOrd();
    // The comms adapter runs the rewritten query relative to this component's ORD in the session.
    BObject result = comms.resolveBqlQuery(query, this.getOrdInSession() + "");
    if (!(result instanceof BIDataTable))
    {
      throw new IllegalStateException("virtual BQL query must resolve to a table: " + query);
    }

    List<Map<String, String>> columns = new ArrayList<>();
    List<String> rows = new ArrayList<>();

    BIDataTable<?> table = (BIDataTable<?>)result;
    ColumnList columnList = table.getColumns();
    // A table with no column list gives empty columns and rows lists.
    if (columnList != null)
    {
      // The first column holds the slot path of each row
      Column pathColumn = null;
      for (Column col : columnList.list())
      {
        if (pathColumn == null)
        {
          pathColumn = col;
        }
        else
        {
          Map<String, String> colMap = new HashMap<>(2);
          colMap.put(NAME, col.getName());
          colMap.put(DISPLAY_NAME, col.getDisplayName(cx));
          columns.add(colMap);
        }
      }

      TableCursor<?> cursor = table.cursor();
      while (cursor.next())
      {
        Row<?> row = cursor.row();
        BOrd rowOrd = makeVirtualOrd(row.cell(pathColumn).toString(), baseOrd);
        // A row that fails the permission check is omitted entirely rather than shown blank.
        if (permissionChecker.test(rowOrd))
        {
          rows.add(rowOrd + "");
        }
      }
    }

    Map<String, Collection<?>> queryInfo = new HashMap<>();
    queryInfo.put(COLUMNS, columns);
    queryInfo.put(ROWS, rows);

    return queryInfo;
  }

  // The method throws when the query slot is null or empty, when its BQL body starts with exactly
  // select *, or when no BQL query is present. Only the first BqlQuery is rewritten, so select out
  // from control:NumericPoint becomes select slotPath, out from control:NumericPoint.
  private BOrd getQueryOrd()
  {
    BOrd queryOrd = (BOrd)this.get(QUERY);
    if (queryOrd == null || queryOrd.isNull())
    {
      throw new IllegalStateException("Could not find query ORD to resolve");
    }

    boolean foundBqlQuery = false;
    OrdQuery[] queries = queryOrd.parse();
    for (int i = 0; i < queries.length; i++)
    {
      if (queries[i] instanceof BqlQuery)
      {
        String body = queries[i].getBody();
        if (body.startsWith("select *"))
        {
          throw new IllegalStateException("You must explicitly specify columns for your query (do not use '*').");
        }

        body = "select " + ORD_COL_NAME + ", " + body.substring("select ".length());
        queries[i] = BqlQuery.make(body);
        foundBqlQuery = true;
        break;
      }
    }
    if (!foundBqlQuery)
    {
      throw new IllegalStateException("Could not find BQL query");
    }

    // The rewritten query is placed under the slot ORD from the virtual component info, then
    // normalized and made session-relative.
    return BOrd.make(this.getNiagaraVirtualCompInfo().getSlotOrd(), BOrd.make(queries))
      .normalize()
      .relativizeToSession();
  }

  // The cell text is expected to begin with slot:, and the first five characters are cut off. For
  // example, slot:/a/b becomes /a/b, which is converted to a virtual path and appended to the
  // gateway ORD.
  private static BOrd makeVirtualOrd(String path, BOrd gatewayOrd)
  {
    SlotPath slotPath = new SlotPath(path.substring(ORD_COL_PREFIX_LENGTH));
    VirtualPath vPath = VirtualPath.convertFromSlotPath(slotPath);
    return BOrd.make(gatewayOrd, vPath);
  }

  // The category mask mapped to the ORD in the category service is used, and the gateway's own
  // applied mask is the fallback when none is mapped. A row passes only if the user's permissions
  // for that mask include operator read.
  private static boolean canReadOrd(BOrd ord, BCategoryService categoryService, BICategorizable fallbackCategorizable, BUser user)
  {
    BCategoryMask mask = categoryService.getOrdMap().getAppliedCategoryMask(ord.relativizeToSession());
    if (mask == null)
    {
      mask = fallbackCategorizable.getAppliedCategoryMask();
    }
    BPermissions permissions = user.getPermissions().getCategoryPermissions(mask);
    return permissions.hasOperatorRead();
  }

  protected BSysChannel getSysChannel()
  {
    // The session is cast to a fox session, so the cast fails for any other session kind.
    BFoxSession fs = (BFoxSession)this.getSession();
    return (BSysChannel)fs.getConnection().getChannels().get("sys", BSysChannel.TYPE);
  }

  @Override
  public AgentList getAgents(Context cx)
  {
    // The inherited agent list is reordered by GridCompUtil.
    return GridCompUtil.reorderAgents(super.getAgents(cx));
  }

  // ORD column name prefix length
  public static final int ORD_COL_PREFIX_LENGTH = "slot:".length();

  // This column name is prepended to every query so each row carries its slot path.
  public static final String ORD_COL_NAME = "slotPath";
  public static final String NAME = "name";
  public static final String DISPLAY_NAME = "displayName";
  public static final String COLUMNS = "columns";
  public static final String ROWS = "rows";
  public static final String QUERY = "query";

  private static final Logger LOG = Logger.getLogger("niagaraVirtualBqlGrid");
}
