/*
 * Edits an ord through two linked drop-down lists: one of parent components and one of their
 * children. Loading builds a BQL query rooted at the Mbus network above the Workbench's active
 * ord. The query selects components of the child type named in the context facets whose parent has
 * the parent type named there. The returned handle ords are resolved in one batch, grouped by
 * parent, name-sorted and subscribed through one shared subscriber. Choosing a parent refills the
 * child list from that parent's stored children, and saving returns the selected child's handle
 * ord, or the null ord when no child is selected.
 */
package com.tridium.mbus.ui;

import com.tridium.mbus.BMbusNetwork;

import java.util.Comparator;
import java.util.HashMap;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.status.BIStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.ListRenderer;
import javax.baja.workbench.BWbShell;

/**
 *  Allows a two-level drop down filter for component level information
 *
 */
public class BDualComponentOrdFE
  extends BAbstractDualDropDownFE
{
  /**
   * Both lists use Renderer, which casts every item value to ComponentItem, so only ComponentItem
   * objects may be added to either list.
   */
  public BDualComponentOrdFE()
  {
    parentDropDown.getList().setRenderer(new Renderer());
    childDropDown.getList().setRenderer(new Renderer());
  }
  
  /**
   * With no Workbench shell there is no active ord to resolve against, so loading stops and
   * currentOrd keeps its previous value; every later failure is caught at the bottom and printed
   * rather than thrown.
   */
  protected void doLoadValue(BObject obj, Context cx)
    throws Exception
  {
    super.doLoadValue(obj,cx);
    if (BWbShell.getWbShell(this) == null)
      return;
    currentOrd = (BOrd)obj;
    // Load objects
    try
    {
      BOrd activeOrd = BWbShell.getWbShell(this).getActiveOrd();

      // Build query
      StringBuffer buff = new StringBuffer();
      buff.append(getMbusNetwork().getSlotPathOrd().toString());
      // For parent type a:P and child type a:C the query reads "<network slot path>|bql:select
      // handleOrd, name from a:C where parent.type = 'a:P'".
      buff.append("|bql:select handleOrd, name"+
                  " from "+getChildType(cx).toString()+
                  " where parent.type = '"+getParentType(cx).toString()+"'");
      // The extra predicate is wrapped in parentheses so an "or" inside it stays bound inside the
      // "and" with the parent-type test; its text is inserted into the BQL unchanged.
      if (exPredicate.length() > 0) buff.append(" and ("+exPredicate+")");
      buff.append(" order by parent.handleOrd");

      // Perform Query
      BOrd ord = BOrd.make(activeOrd,buff.toString());
      BITable<?> result = (BITable<?>)ord.get();

      // Process results
      if (result != null) // loaded correctly, results non-null
      {
        // Sort the results into components arrays by parent component
        ColumnList columns = result.getColumns();
        // Column 0 is handleOrd, because the select lists it first.
        Column ordColumn = columns.get(0);
        TableCursor<?> c = result.cursor();
        Array<BOrd> ordArray = new Array<BOrd>(BOrd.class);
        while(c.next())
        {
          // Each handle ord string is made relative to the active ord and normalized so the batch
          // below can resolve it against the local host.
          BOrd newOrd = BOrd.make(
            activeOrd, c.cell(ordColumn).toString()).normalize();
          ordArray.add(newOrd);
        }

        // Resolve ords in batches
        BatchResolve batch = new BatchResolve(ordArray.trim());
        batch.resolve(BLocalHost.INSTANCE);
        BComponent[] comps = batch.getTargetComponents();

        // Put components into a hash by their parent
        HashMap<BComplex,Array<BComponent>> compHash = new HashMap<BComplex,Array<BComponent>>();
        Array<BComponent> o = null;
        for(int i=0; i<comps.length;i++)
        {
          // The parent's list is fetched or created, then stored again; re-putting an existing
          // list is harmless because it is the same object.
          o = compHash.get(comps[i].getParent());
          if (o == null) o = new Array<BComponent>(BComponent.class);
          o.add(comps[i]);
          compHash.put(comps[i].getParent(),o);
        }

        // Sort the last level children components by name for each parent component
        // Add the components to the parent drop down and child drop down
        Object[] keys = compHash.keySet().toArray();
        try
        {
          // Names decide the order of both the parents and each parent's children; the casts hold
          // because hash keys are component parents.
          Comparator<Object> cmp = new Comparator<Object>()
          {
            public int compare(Object v1, Object v2)
            {
              return ((BComponent)v1).getName().compareTo(((BComponent)v2).getName());
            }
          };
          SortUtil.sort(keys,keys,cmp);
          for(int i=0;i<keys.length;i++)
          {
            BComponent parent = (BComponent)keys[i];
            // Slots are loaded before subscribing and rendering so names, icons and status are
            // available to the comparator and renderer.
            parent.loadSlots();
            sub.subscribe(parent);
            BComponent[] children = compHash.get(parent).trim();
            for(int j = 0; j < children.length; j++)
              children[j].loadSlots();
            SortUtil.sort(children,children,cmp);
            sub.subscribe((BComplex[])children,0,null);
            
            // Add components to lists
            ParentComponentItem parComp = new ParentComponentItem(
              parent,children);
            parentDropDown.getList().addItem(parComp.getImage(),
              parComp);
          }
        }
        catch(Exception e)
        {
          // Subscriptions made before the failure are dropped before the exception goes on to the
          // outer catch.
          sub.unsubscribeAll();
          throw e;
        }

        // Set the initial selection based upon selected ord
        selectCurrentOrd();
      }
    }
    catch(Exception e)
    {
      System.out.println("Error could not load information in dual component field editor...");
      e.printStackTrace();
    }
  }

  /**
   * Only the child list decides the saved value; a parent selection with no child selected saves
   * the null ord.
   */
  protected BObject doSaveValue(BObject obj, Context cx)
  {
    ComponentItem item = (ComponentItem)childDropDown.getList().getSelectedItem();
    if (item != null)
    {
      currentOrd = item.getComponent().getHandleOrd();
    }
    else
    {
      currentOrd = BOrd.NULL;
    }
    return BOrd.make(currentOrd.toString());
  }
 
  
  /**
   * Resolves currentOrd against the active ord, finds the list item whose component equals its
   * parent, selects that item, then rebuilds the child list with the current component
   * preselected.
   */
  private void selectCurrentOrd()
  {
    if (parentDropDown.getList().getItemCount() > 0)
    {
      try
      {
        int newIndex = -1;
        BList list = parentDropDown.getList();
        BComponent comp = null;
        // With a null current ord, comp stays null and the child list later falls back to its
        // first entry.
        if ((currentOrd != null) && (!currentOrd.isNull()))
        {
          comp = (BComponent)BOrd.make(BWbShell.getWbShell(this).getActiveOrd(),
            currentOrd).get();
          BComponent parentComp = (BComponent)comp.getParent();
          for (int i = 0; i < list.getItemCount(); i++)
          {
            if (((ComponentItem)list.getItem(i)).getComponent().equals(parentComp))
            {
              newIndex = i;
              break;
            }
          }
        }
        // When the current ord's parent is absent and first-item selection is on, index 0 is
        // chosen and setModified marks the editor changed, since the shown value now differs from
        // the loaded one; otherwise nothing is selected.
        if (selectFirstItemInList && newIndex == -1)
        {
          newIndex = 0;
          setModified();
        }
          
        if (newIndex > -1)
        {
          list.setSelectedIndex(newIndex);
          updateChildDropDown(comp);
        }
      }
      catch(Exception e)
      {
        System.out.println("Could not resolve component for current Ord...");
        e.printStackTrace();
        // Any resolution failure leaves the parent list with no selection.
        try{parentDropDown.getList().setSelectedItem(null);}
        catch(Exception e2)
        {
          System.out.println("Fatal error selecting no list argument...");
          e2.printStackTrace();
        }
      }
    }
  }
  
  /**
   * List value wrapping one component; for status components toString gives the display name
   * followed by the status flags in braces.
   */
  private static class ComponentItem 
  {
    ComponentItem(BComponent comp)
    {
      this.comp = comp;
    }
    BComponent getComponent()
    {
      return comp;
    }
    public String toString()
    {
      if (comp instanceof BIStatus)
      {
        StringBuffer buff = new StringBuffer();
        buff.append(comp.getDisplayName(null));
        buff.append(" {");
        buff.append(((BIStatus)comp).getStatus().flagsToString(null));
        buff.append("}");
        return buff.toString();
      }
      return comp.getDisplayName(null);
    }
    public BImage getImage()
    {
      if (comp instanceof BIStatus)
      {
        BIStatus s = (BIStatus)comp;
        // A disabled status gives the greyed version of the component's icon.
        if (s.getStatus().isDisabled())
          return BImage.make(comp.getIcon()).getDisabledImage();
      }
      return BImage.make(comp.getIcon());
    }
    private BComponent comp = null;
  }

  private static final class ParentComponentItem extends ComponentItem
  {
    ParentComponentItem(BComponent comp, BComponent[] children)
    {
      super(comp);
      this.children = children;
    }
    BComponent[] getChildren()
    {
      return children;
    }
    private BComponent[] children;
  }
  
  /**
   * Passing null makes updateChildDropDown select the first child of the newly chosen parent.
   */
  public void onParentDropDownChanged()
  {
    updateChildDropDown(null);
  }
  
  /**
   * The selection and items are cleared first so no child of the previous parent remains.
   */
  private void updateChildDropDown(BComponent comp)
  {
    try
    {
      childDropDown.getList().setSelectedItem(null);
      childDropDown.getList().removeAllItems();
      ParentComponentItem parentItem = (ParentComponentItem)parentDropDown.
        getList().getSelectedItem();
      if (parentItem != null)
      {
        BComponent[] childComps = parentItem.getChildren();
        // indexCount always equals i, so newIndex is the position of comp in the parent's
        // children, or 0 when comp is null or not found.
        int indexCount = 0, newIndex = 0;
        for (int i = 0; i < childComps.length; i++)
        {
          if ((comp != null) && (comp.equals(childComps[i])))
            newIndex = indexCount;

          ComponentItem childItem = new ComponentItem(childComps[i]);
          childDropDown.getList().addItem(childItem.getImage(),
                                          childItem);
          indexCount++;
        }
        if (childDropDown.getList().getItemCount() > 0)
        {
          childDropDown.getList().setSelectedIndex(newIndex);
        }

        // With exactly one parent there is no choice to make, so only the child list stays
        // visible.
        if (parentDropDown.getList().getItemCount() == 1)
          hideParentDropDown();
      }
    
      // List contents and visibility changed, so the enclosing widget lays itself out again.
      BWidget parentWidget = (BWidget)getParent();
      if (parentWidget != null)
        parentWidget.relayout();
    }
    catch(Exception e)
    {
      System.out.println("Error updating child drop down list...");
      e.printStackTrace();
    }
  }
 
  
  /**
   * Must be called before the value is loaded to have effect, because selectCurrentOrd reads the
   * flag during loading.
   */
  public void setSelectFirstItem()
  {
    selectFirstItemInList = true;
  }


  /**
   * Must be set before the value is loaded, since doLoadValue reads it only while building the
   * query.
   */
  public void setExtendedPredicate(String exPredicate)
  {
    this.exPredicate = exPredicate;
  }

  
  private static class Renderer extends ListRenderer
  {
    /**
     * Black is passed as the default colour and used as a marker: when it comes back, the status
     * has no background colour and the list's own background is kept.
     */
    public BBrush getBackground(ListRenderer.Item item)
    {
      ComponentItem compItem = (ComponentItem)item.value;
      if (compItem.getComponent() instanceof BIStatus)
      {
        BColor c = (BColor)((BIStatus)compItem.getComponent()).getStatus().
          getBackgroundColor(BColor.black);
        if (c == BColor.black) 
        {
          return null;
        }
        else
        {
          return c.toBrush();
        }
      }
      return null;
    }
    public BBrush getForeground(ListRenderer.Item item)
    {
      ComponentItem compItem = (ComponentItem)item.value;
      if (compItem.getComponent() instanceof BIStatus)
      {
        // Status components always get the status foreground colour, falling back to black.
        BColor c = (BColor)((BIStatus)compItem.getComponent()).getStatus().
          getForegroundColor(BColor.black);
          return c.toBrush();
      }
      return super.getForeground(item);
    }
  }
  
  /**
   * Ignores every event; it exists only to hold the subscriptions made in doLoadValue.
   */
  private static class Sub extends Subscriber
  {
    public void event(BComponentEvent event)
    {
    }    
  }
  
  /**
   * The parentType facet holds a type spec string for Sys.getType; a missing context or facet
   * throws, which doLoadValue catches and prints.
   */
  protected Type getParentType(Context cx)
    throws Exception
  {
    if (cx != null)
    {
      BString parentType = (BString)cx.getFacet(PARENT_TYPE_FACETS_KEY);
      if (parentType != null)
        return Sys.getType(parentType.getString());
    }
    throw new UnsupportedOperationException("Parent type not implemented in facets");
  }
  
  /**
   * Same lookup as getParentType, but for the childType facet that names the type the query
   * selects.
   */
  protected Type getChildType(Context cx)
    throws Exception
  {
    if (cx != null)
    {
      BString childType = (BString)cx.getFacet(CHILD_TYPE_FACETS_KEY);
      if (childType != null)
        return Sys.getType(childType.getString());
    }
    throw new UnsupportedOperationException("Child type not implemented in facets");
  }
  
  private BMbusNetwork getMbusNetwork()
  {
    BWbShell shell = BWbShell.getWbShell(this);
    if (shell == null) return null;
    return findNetwork(shell.getActiveOrdTarget().getComponent());
  }
  
  /**
   * Walks up the parent chain from the active ord's target and returns the first Mbus network
   * found, or null when the chain ends without one.
   */
  private BMbusNetwork findNetwork(BComponent comp)
  {
    if (comp == null) return null;
    if (comp instanceof BMbusNetwork) return (BMbusNetwork)comp;
    return findNetwork((BComponent)comp.getParent());
  }
  
  // Parent Type Facet Key
  public static final String PARENT_TYPE_FACETS_KEY = "parentType";
  
  // Child Type Facet Key
  public static final String CHILD_TYPE_FACETS_KEY = "childType";
  
  // Sets whether or not the selection is set to the first item in the list
  private boolean selectFirstItemInList = false;

  // handleOrd of object selected
  private BOrd currentOrd = BOrd.NULL;
  
  // Extended predicate (where portion of bql) for the bql query to find the
  // children of any parent component
  private String exPredicate = "";
  
  /**
   * Shared by every load; unsubscribeAll on failure releases everything it holds.
   */
  private Sub sub = new Sub();

////////////////////////////////////////////////////////////////
// Parent Drop Down Changed
////////////////////////////////////////////////////////////////

  public static final Action parentDropDownChanged = newAction(0,null);
  public void parentDropDownChanged() { invoke(parentDropDownChanged,null,null); } 

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDualComponentOrdFE.class);
}
