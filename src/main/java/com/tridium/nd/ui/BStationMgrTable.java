package com.tridium.nd.ui;

import com.tridium.file.types.bog.BBogSpace;
import com.tridium.fox.sys.BFoxService;
import com.tridium.nd.BNiagaraStation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BMgrTable;

/**
 * BStationMgrTable is the station manager's table, which registers the rows'
 * children (and the fox server connections when live) for component events.
 */
public class BStationMgrTable
    extends BMgrTable
{
  public javax.baja.sys.Type getType()  { return TYPE; }

  public static final Type TYPE = Sys.loadType(BStationMgrTable.class);

  /**
   * Empty Constructor.  This will result in a null management model
   */
  public BStationMgrTable()
  {
  }

  /**
   * Construct table view of the specified model
   *
   * @param model Station Model, required
   */
  public BStationMgrTable(StationModel model)
  {
    super(model);
    this.model = model;
  }

  @Override
  public void reload()
  {
    super.reload();

    BComponent[] rows = getComponentModel().getRows();
    // Nothing to subscribe when the model has no rows, so the fox lookup below is skipped as well.
    if (rows == null || rows.length < 1) return;

    List<BComponent> list = new ArrayList<>();

    // the station is offline when the model target lives in a bog space
    boolean stationOffline = model.getTarget().getSpace().getType().is(BBogSpace.TYPE);

    //Subscriptions to the server connections should only happen when live
    if (!serverConnectionsSubscribed && !stationOffline)
    {
      // Resolved against the model target, so this is the fox service of the station being
      // managed; the flag keeps it to one registration per table instance.
      BFoxService foxService = (BFoxService)BOrd.make("service:fox:FoxService").get(model.getTarget());
      list.add(foxService.getServerConnections());
      subscription.add(foxService.getServerConnections());
      serverConnectionsSubscribed = true;
    }

    for(BComponent row : rows)
      addChildren(row, list);

    if (list.size() == 0)
      return;

    BComponent[] toSub = list.toArray(new BComponent[list.size()]);
    getManager().registerForComponentEvents(toSub, 0);
  }

  void addChildren(BComponent parent, List<BComponent> list)
  {
    if (!model.hasChildNeedingSubscribe(parent))
      return;

    SlotCursor<Property> c = parent.getProperties();
    while (c.nextComponent())
      addChild(parent, (BComponent)c.get(), list);

    if (parent instanceof BNiagaraStation)
    {
      BNiagaraStation station = (BNiagaraStation)parent;
      // The server connection is passed on separately because the property cursor above only
      // yields child components.
      addChild(parent, station.getServerConnection(), list);
    }
  }

  void addChild(BComponent parent, BComponent child, List<BComponent> list)
  {
    if (model.subscribeToChild(parent, child))
    {
      // The subscription set spans all reloads, so a component already registered by an earlier
      // reload is not registered again; descendants follow the same rule.
      if (!subscription.contains(child))
      {
        list.add(child);
        subscription.add(child);
      }
      model.getDescendantsToSubscribe(parent, child).forEach(descendant -> {
        if (!subscription.contains(descendant))
        {
          list.add(descendant);
          subscription.add(descendant);
        }
      });
    }
    // Recursion continues even when this child was not subscribed, since a deeper component may
    // still need events; it stops where hasChildNeedingSubscribe returns false.
    addChildren(child, list);
  }

  Set<BComponent> subscription = new HashSet<>();
  boolean serverConnectionsSubscribed = false;
  StationModel model;
}
