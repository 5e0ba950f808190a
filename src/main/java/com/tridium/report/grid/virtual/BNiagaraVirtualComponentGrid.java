/*
 * Presents a virtual component's BSingleRow children as a component grid whose rows point into the
 * gateway's virtual space. getRows copies each row and bases its ORD on the remote component's
 * slot ORD. It then asks convertOrdsToVirtualOrds for a virtual ORD per ORD string, directly on a
 * station or over a Fox RPC elsewhere, and swaps in each one it gets back. The conversion parses
 * each ORD, resolves all handle queries through the comms adapter in one call, and rebuilds the
 * slot paths under the gateway. started and added keep row and column slots flagged for operators.
 */
package com.tridium.report.grid.virtual;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.BSysChannel;
import com.tridium.nv.BNiagaraVirtualComponent;
import com.tridium.nv.INiagaraVirtualCommsAdapter;
import com.tridium.report.grid.BCompGridRow;
import com.tridium.report.grid.BComponentGrid;
import com.tridium.report.grid.BIComponentGrid;
import com.tridium.report.grid.BSingleRow;
import com.tridium.report.grid.GridCompUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.agent.AgentList;
import javax.baja.naming.BOrd;
import javax.baja.naming.NullOrdException;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.naming.SyntaxException;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.report.grid.GridModel;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.virtual.VirtualPath;

/**
 * Registered as an agent on report:ComponentGrid types.
 */
@NiagaraType(agent = @AgentOn(types = { "report:ComponentGrid" }))
public class BNiagaraVirtualComponentGrid
  extends BNiagaraVirtualComponent
  implements BIComponentGrid
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(com.tridium.report.grid.virtual.BNiagaraVirtualComponentGrid.class);

  /////////////////////////////////////////////////////////////
  // BIGrid
  /////////////////////////////////////////////////////////////

  @Override
  public GridModel resolve(BObject base, Context cx)
  {
    // Slots are loaded and the component is leased before the shared component-grid resolution
    // runs.
    this.loadSlots();
    this.lease();
    return BComponentGrid.resolve(this, base, cx);
  }

  /////////////////////////////////////////////////////////////
  // BIComponentGrid
  /////////////////////////////////////////////////////////////

  @Override
  @SuppressWarnings("unchecked")
  public BCompGridRow[] getRows()
  {
    BOrd baseOrd = this.getNiagaraVirtualCompInfo().getSlotOrd();

    BSingleRow[] rows = (BSingleRow[])this.getChildren(BSingleRow.class);

    Map<String, BCompGridRow> ordMap = new HashMap<>(rows.length);
    for (int i = 0; i < rows.length; ++i)
    {
      // Rows are replaced by copies so that the ORD changes below do not touch the child slots.
      rows[i] = (BSingleRow)rows[i].newCopy(true);
      rows[i].setOrd(BOrd.make(baseOrd, rows[i].getOrd()).normalize().relativizeToSession());

      // Keyed by ORD string, so rows with equal ORDs share one key and receive the same
      // conversion.
      ordMap.put(rows[i].getOrd() + "", rows[i]);
    }

    List<String> ordList = new ArrayList<>(ordMap.keySet());
    Map<String, String> ordsToVirtualOrds = Collections.emptyMap();
    if (Sys.isStation())
    {
      ordsToVirtualOrds = this.convertOrdsToVirtualOrds(ordList, null);
    }
    else
    {
      try
      {
        ordsToVirtualOrds = (Map<String, String>)this.getSysChannel()
          .niagaraRpc(this.getNavOrd(), "convertOrdsToVirtualOrds", ordList)
          .orElse(Collections.emptyMap());
      }
      catch (Exception err)
      {
        // On failure the map stays empty and every row keeps its combined ORD.
        LOG.log(Level.WARNING, "Could not convert ORDs to Virtual ORDs", err);
      }
    }

    for (BSingleRow row : rows)
    {
      // Rows with no conversion keep the combined ORD.
      String ordStr = ordsToVirtualOrds.get(row.getOrd() + "");
      if (ordStr != null)
      {
        row.setOrd(BOrd.make(ordStr));
      }
    }

    return rows;
  }

  ///////////////////////////////////////////////////////////
  // RPC handler
  ///////////////////////////////////////////////////////////

  @NiagaraRpc(transports = {
    @Transport(type = TransportType.box),
    @Transport(type = TransportType.fox)
  }, permissions = "r")
  public Map<String, String> convertOrdsToVirtualOrds(List<String> ordList, Context cx)
  {
    // The gateway's session-relative nav ORD is the base of every virtual ORD; getRows calls this
    // method by name over RPC.
    return this.convertOrdsToVirtualOrds(getComms(), ordList, this.getNiagaraVirtualGateway().getNavOrd().relativizeToSession());
  }

  private Map<String, String> convertOrdsToVirtualOrds(INiagaraVirtualCommsAdapter comms, List<String> ordList, BOrd baseOrd)
  {
    if (ordList.isEmpty())
    {
      return Collections.emptyMap();
    }

    Map<String, List<String>> handlesToOrds = new HashMap<>();
    Map<String, List<OrdQuery>> ordToQueries = new HashMap<>();

    for (String ordStr : ordList)
    {
      try
      {
        // Each ORD keeps a mutable list of its queries so that handle queries can be replaced
        // later; ORDs that fail to parse never enter the result.
        OrdQuery[] queries = BOrd.make(ordStr).parse();
        ordToQueries.put(ordStr, new ArrayList<>(Arrays.asList(queries)));

        // Each distinct handle body maps to every ORD that contains it, so one handleToPath call
        // covers all rows.
        Arrays.stream(queries)
          .filter(BNiagaraVirtualComponentGrid::isHandleQuery)
          .map(OrdQuery::getBody)
          .distinct()
          .forEach(handle -> handlesToOrds.computeIfAbsent(handle, s -> new ArrayList<>()).add(ordStr));
      }
      catch (NullOrdException | SyntaxException ignore)
      {
        // ORDs that cannot be parsed are skipped
      }
    }

    if (!handlesToOrds.isEmpty())
    {
      // Each returned path replaces the matching handle query in every ORD that used it; handles
      // missing from the reply stay as they are.
      comms.handleToPath(new ArrayList<>(handlesToOrds.keySet()), this.getOrdInSession() + "")
        .forEach((handle, path) -> handlesToOrds.getOrDefault(handle, Collections.<String>emptyList())
          .forEach(ord -> ordToQueries.computeIfPresent(ord, (o, queries) -> queries.stream()
            .map(query -> isHandleQuery(query) && handle.equals(query.getBody()) ? path : query)
            .collect(Collectors.toList()))));
    }

    // An ORD is kept only if every query is a slot path, host, session or "station" query, so a
    // leftover handle or any other scheme drops it.
    return ordToQueries.keySet().stream()
      .filter(ord -> ordToQueries.get(ord).stream().allMatch(query -> isSlotPath(query) || query.isHost() || query.isSession() || query.getScheme().equals("station")))
      .collect(Collectors.toMap(Function.identity(), ord ->
      {
        // Slot path names are joined in order behind a leading slash, so the queries slot:/Drivers
        // and slot:Pt give "/Drivers/Pt".
        String virtualPath = "/" + ordToQueries.get(ord).stream()
          .filter(BNiagaraVirtualComponentGrid::isSlotPath)
          .map(query -> (SlotPath)query)
          .map(query ->
          {
            // A virtual path gets the extra name "virtual" in front, which is why the list is
            // sized depth + 1; paths with no names are filtered out so no empty segment appears.
            List<String> names = new ArrayList<>(query.depth() + 1);
            if (isVirtualPath(query))
            {
              names.add("virtual");
            }
            Collections.addAll(names, query.getNames());
            return String.join("/", names);
          })
          .filter(s -> !s.isEmpty())
          .collect(Collectors.joining("/"));

        return BOrd.make(baseOrd, new VirtualPath(virtualPath)).normalize().toString();
      }));
  }

  private static boolean isVirtualPath(OrdQuery query) { return query instanceof VirtualPath; }
  private static boolean isHandleQuery(OrdQuery query) { return "h".equals(query.getScheme()); }
  private static boolean isSlotPath(OrdQuery query) { return query instanceof SlotPath; }

  protected BSysChannel getSysChannel()
  {
    BFoxSession fs = (BFoxSession)this.getSession();
    return (BSysChannel)fs.getConnection().getChannels().get("sys", BSysChannel.TYPE);
  }

  // Flags every existing row and column for operators; added covers slots added later.
  @Override
  public void started() throws Exception
  {
    super.started();

    GridCompUtil.addOperatorFlagToAllRowsAndColumns(this);
  }

  @Override
  public void added(Property property, Context context)
  {
    super.added(property, context);

    // Before the component is running, started flags new slots instead.
    if (isRunning())
    {
      GridCompUtil.addOperatorSlotFlagIfRowOrColumn(this, property);
    }
  }

  @Override
  public AgentList getAgents(Context cx)
  {
    return GridCompUtil.reorderAgents(super.getAgents(cx));
  }

  private static final Logger LOG = Logger.getLogger("niagaraVirtualComponentGrid");
}
