package com.tridium.history.ui;

import com.tridium.history.BHistoryMirror;
import com.tridium.ui.UiEnv;
import com.tridium.workbench.nav.BNavContainerView;

import java.util.Comparator;

import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryQuery;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.nav.BINavNode;
import javax.baja.nav.NavEvent;
import javax.baja.nav.NavListener;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.table.BTable;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

/**
 * A view which manages the display of a list of Histories
 * for a device.  Auto-updates on History add/remove.
 */
public class BDeviceHistoriesView extends BNavContainerView implements NavListener
{

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceHistoriesView.class);
  
  @Override
  protected void doLoadValue(BObject value, Context cx)
  throws Exception
  {
    // space must be set before super.doLoadValue; makeNavTable reads it, and the historyDeviceName
    // used for the title below is set by makeNavTable.
    space = getHistorySpace(value);
    super.doLoadValue(value, cx);
    
    if (space != null)
    {
      // register this view as a listener on the history space
      space.fw(9903, this, null, null, null);
    }
    
    BWidget content = getContent();
    if (content instanceof BTitlePane)
    {
      // historyDeviceName is null when no device could be found for the loaded node.
      if (historyDeviceName == null)
      {        
        ((BTitlePane)content).setTitle(lex.getText("deviceHistoriesView.title.unknown"));
      }
      else
      {
        ((BTitlePane)content).setTitle(lex.getText("deviceHistoriesView.title", new Object[]{historyDeviceName }));
      }
    }
  }
  
  @Override
  public void deactivated()
  {
    if (space != null)
    {
      space.fw(9903, this, BBoolean.TRUE, null, null);
    }
  }
  
  @Override
  public void stopped()
  {
    if (space != null)
    {
      space.fw(9903, this, BBoolean.TRUE, null, null);
    }
  }
  
  @Override
  protected BTable makeNavTable(BINavNode container)
  {
    // Recomputed on every table build; navEvent compares incoming events against this name.
    historyDeviceName = getHistoryDeviceName((BValue)container, space);
    
    BINavNode[] children = null;    
    // An unknown or missing device gives an empty table rather than an error.
    if ( (historyDeviceName != null) && (space != null) && space.deviceExists(historyDeviceName))
    {  
      BHistoryDevice dev = (BHistoryDevice)space.getDevice(historyDeviceName);
      BIHistory[] histories = space.listHistories(dev);
      
      // Histories are ordered by nav display name.
      SortUtil.sort(histories, histories, histNameComparator);
      int len = histories.length;
      children = new BINavNode[len];
      for(int i=0; i<len; ++i)
      {
        children[i] = new BHistoryMirror(histories[i], container, true);
      }
    }
    else
    {
      children = new BINavNode[0];
    }
    
    // Rows as they will be laid out later.
    rows = new Row[children.length];
    for (int i=0; i < children.length; ++i)
    {
      rows[i] = new Row(children[i]);
    }

    return new BTable(new Model(this), new Controller(this));
  }

  /**
   * Return a deviceName (null if no device)
   * If a history device name can be located, return it.
   * The current node and all parents are searched for a device node.
   *
   * @param val the initial node.
   * @param space the history space, or null.
   * @return the device's name, or null if the value
   * can't be found within a device.
   */
  static String getHistoryDeviceName(BValue val, BHistorySpace space)
  {
    Type deviceType = DEVICE_TYPE.getResolvedType();
    String devName = null;
    
    //First check for parent context node
    if(val instanceof BComplex)
    {
      // walk up the parent chain looking for a device
      BComplex parent = (BComplex)val;
      // The nearest ancestor, including val itself, whose type is driver:Device supplies the name.
      while(parent!=null)
      {
        if(parent.getType().is(deviceType))
        {
          devName = parent.getName();
          break;
        }
        parent = parent.getParent();
      }
      
      // An ancestor device is accepted only when there is no space or the space knows that device.
      if(devName!=null)
        if( (space==null) || space.deviceExists(devName))
          return devName;
    
      // If no parent device node, return either a space-wide device name or null
      BValue slotVal = ((BComplex)val).get("historyDeviceName");
      // An empty historyDeviceName slot is treated as no name.
      if((slotVal instanceof BString) && !slotVal.equals(BString.DEFAULT))
      {
        BString str = (BString)slotVal;
        devName = str.toString();
      }
    }

    return devName;
  }
  
  static BHistorySpace getHistorySpace(BObject val)
  {
    try
    {
      // Resolves the history space relative to val. On failure the trace is printed and null
      // returned, which every caller checks.
      BOrd ord = BOrd.make("history:");
      return (BHistorySpace)ord.get(val);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    
    return null;
  }

  public void navEvent(NavEvent event)
  {
    // Only device-level history queries are of interest. Events for another device are ignored;
    // with no known device name, any device event triggers a rebuild.
    BOrd parentOrd = event.getParentOrd();
    OrdQuery[] list = parentOrd.parse();
    
    OrdQuery leaf = list[list.length-1];
    if(!(leaf instanceof HistoryQuery)) return;

    HistoryQuery query = (HistoryQuery)leaf;
    if(!query.isDeviceQuery()) return;

    String devName = query.getDeviceName();
    if      ((historyDeviceName != null) && !historyDeviceName.equals(devName)) return;

    // One Work instance is created lazily and reused for every later event.
    if(work == null)
    {
      work = new Work(this);
    }
    // The table rebuild runs later on the UI thread, not inside the nav event callback.
    UiEnv.get().invokeLater(work);
  }

  static class Work implements Runnable
  {
    public Work(BDeviceHistoriesView view) { this.view = view; }
    public void run() 
    { 
      try 
      { 
        view.makeNavTable((BINavNode)view.getCurrentValue()); 
        view.relayout(); 
      } 
      catch(Exception e){ e.printStackTrace(); }
    }
    
    BDeviceHistoriesView view;
  }

  // Sort the history list by name
  private static class HistoryNameComparator implements Comparator<BIHistory>
  {
    @Override
    public int compare(BIHistory h1, BIHistory h2)
    {
      // Names are compared with String.compareTo, so the order is case-sensitive.
      return h1.getNavDisplayName(null).compareTo(h2.getNavDisplayName(null));
    }
    
    @Override
    public boolean equals(Object o)
    {
      // The comparator holds no state, so any two instances are equal.
      return (o instanceof HistoryNameComparator);
    }
  }
  
    
  private static Lexicon lex = Lexicon.make("history");
  private static final Comparator<BIHistory> histNameComparator = new HistoryNameComparator();
  private static final BTypeSpec DEVICE_TYPE = BTypeSpec.make("driver:Device");

  String historyDeviceName;
  BHistorySpace space;
  Work work = null;
}
