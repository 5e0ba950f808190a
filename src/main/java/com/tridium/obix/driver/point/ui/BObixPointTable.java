/*
 * Manager table for oBIX points that gathers the rows under the manager's current component on
 * every reload and subscribes to them. Rows come from the current component's direct component
 * properties, filtered for hidden slots and include types. When the folder model shows all
 * descendants, they come instead from a BQL query over the include types, resolved as a batch.
 * Each row's parent goes into the subscription map, and control points among the rows are
 * registered with the manager. An event with id 2 triggers the base reload.
 */
package com.tridium.obix.driver.point.ui;

import java.util.ArrayList;
import java.util.HashMap;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIObject;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.folder.FolderModel;

/**
 * ObixPointTable.
 *
 */
public class BObixPointTable
  extends BMgrTable
{ 
  /**
   * Leaves model, manager and folderModel null.
   */
  public BObixPointTable() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixPointTable.class);
                                       
                              
  public BObixPointTable(MgrModel model)
  {
    super(model);
    manager = model.getManager();
    this.model = model;
    // folderModel stays null for a non-folder model, and resolve then always takes the flat path.
    folderModel = model instanceof FolderModel ? (FolderModel)model : null;
  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public void reload()
  {
    super.reload();
    // myreload runs after the base reload on every reload call.
    myreload();
  }
  
  public void myreload()
  {
    // includes must be refreshed before resolve, because resolveDeep builds its query from it.
    includes = model.getIncludeTypes();
    BComponent[] rows = resolve();
    mySubscribe(rows);
  }

  private BComponent[] resolve()
  {
    // If we are a deep folder show them all
    if (folderModel != null && folderModel.isAllDescendants())
      return resolveDeep();
    else
      return resolveFlat();
  }
  
  private BComponent[] resolveFlat()
  {
    BComponent target = manager.getCurrentValue().asComponent();
    Array<BComponent> acc = new Array<BComponent>(BComponent.class);
    
    SlotCursor<Property> slots = target.getProperties();
    // nextComponent steps only over properties whose value is a component, so the cast below
    // holds.
    while(slots.nextComponent())
    {
      Property prop = slots.property();
      BComponent comp = (BComponent)slots.get();
        
      // filter out hidden slots
        if (Flags.isHidden(target, prop)) continue;
        
        // if no match for filters keep going
        if (!include(comp)) continue;
        
      acc.add(comp);
    }
    // trim returns an array sized to the accepted rows, typed by the component class given to the
    // Array.
    return (BComponent[])acc.trim();
  }
  
  // If we are a deep row set return what matches our 
  // include types
  private BComponent[] resolveDeep()
  {
    BComponent target = manager.getCurrentValue().asComponent();

    // Look for bql: remote serializable query
    String bql = "bql:select slotPath from ";
    // The include types are joined with commas. For example, two types control:NumericPoint and
    // control:BooleanPoint give bql:select slotPath from control:NumericPoint,
    // control:BooleanPoint.
    for (int i=0; i<includes.length; ++i)
    {
      if (i > 0) bql += ", ";
      bql += includes[i];
    }
    
    // BQL should already know what child comps are valid
    BITable<BIObject> result =
      (BITable<BIObject>)BOrd.make(bql).get(target);
    
    // Walk through each of the results and set up batch resolver
    try (TableCursor<BIObject> cursor = result.cursor())
    {                                                          
      ArrayList<BOrd> ords = new ArrayList<BOrd>();
      // Only the first column, the slot path, is read. Each cell's text becomes an ord, and
      // BatchResolve resolves all of them against target at once.
      Column col = result.getColumns().get(0);
      while(cursor.next())
        ords.add(BOrd.make(cursor.cell(col).toString()));

      return new BatchResolve(
        ords.toArray(new BOrd[ords.size()])).resolve(target).getTargetComponents();
    }
  }
  
  private void mySubscribe(BComponent[] rows)
  {
    BAbstractManager mgr = manager;
    
    Array<BComponent> ptList = new Array<BComponent>(BComponent.class);
    for (int i = 0; i < rows.length; i++)
    {
      // The parent is taken for every row, whether or not the row is a point.
      BComponent p = (BComponent) rows[i].getParent();
 
      if(rows[i] instanceof BControlPoint)
        ptList.add(rows[i]);
      
      // add rows parent to subscription set
      subscription.put(p, p);
    }
    // With no control points nothing is registered, although the parents are already in the map.
    if(ptList.size() == 0) return;
    
    // get the full list of points
    BComponent[] pxSub = (BComponent[])ptList.trim();
    // All collected control points are registered in a single call.
    mgr.registerForComponentEvents(pxSub, 1);
  }

  public void handleComponentEvent(BComponentEvent event)
  {
    // Id 2 calls super.reload rather than this class's reload, so rows are not re-resolved or
    // re-subscribed; every other id goes to the base handler.
    switch (event.getId()) {
      case 2:
        super.reload();
        break;
      default:
        super.handleComponentEvent(event);
    }
  }

  MgrModel model;
  FolderModel folderModel;
  BAbstractManager manager;
  Type[] includes;
  /**
   * Each key maps to itself, so the map acts as a set of parents. This class only adds entries and
   * never removes them.
   */
  HashMap<BComponent, BComponent> subscription = new HashMap<BComponent, BComponent>();
}
