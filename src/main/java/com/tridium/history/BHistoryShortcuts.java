package com.tridium.history;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.baja.agent.AgentList;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryQuery;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.nav.NavEvent;
import javax.baja.nav.NavListener;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BComplex;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.BUnrestrictedFolder;

/**
 * BHistoryShortcuts is a container which contains shortcuts to histories. <br>
 * <br>
 * It is shown in the nav tree and provides the user a
 * means of organizing history shortcuts into a familiar hierarchy.<br>
 */
public class BHistoryShortcuts extends BUnrestrictedFolder implements NavListener
{
////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  /*
   historyQueryPredicate: A BQL predicate which will query only a subset of histories
   located on the historyDeviceName device.
   */
  public static final Property historyQueryPredicate = newProperty(0, "", null);
  public String getHistoryQueryPredicate() { return getString(historyQueryPredicate); }
  public void setHistoryQueryPredicate(String v) { setString(historyQueryPredicate, v, null); }

  /*
   onlyDisplayParentDeviceHistories: If enabled, only histories provided by the parent
   device will be displayed.
   */
  public static final Property onlyDisplayParentDeviceHistories = newProperty(0, true, null);
  public boolean getOnlyDisplayParentDeviceHistories() { return getBoolean(onlyDisplayParentDeviceHistories); }
  public void setOnlyDisplayParentDeviceHistories(boolean v) { setBoolean(onlyDisplayParentDeviceHistories, v,null); }

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryShortcuts.class);

  /**
   * Returns the historyDeviceName dynamic slot when it holds a non-default string. Otherwise it
   * returns the name of the nearest ancestor whose type is driver:Device, or null when there is
   * none.
   */
  public String getHistoryDeviceName()
  {
    BValue val = get("historyDeviceName");
    // A missing slot, a non-BString value or the default string all fall through to the ancestor
    // search.
    if( val instanceof BString && !val.equals(BString.DEFAULT) )
    {
      return val.toString();
    }
    else
    {
      // deviceName is not set below or set to empty so
      // look-up and use first parent device instead
      Type deviceType = DEVICE_TYPE.getResolvedType();
      // Walks upward from the parent, so the closest enclosing device wins over any device further
      // up.
      for (BComplex parent = getParent(); parent != null; parent = parent.getParent())
      {
        if ( parent.getType().is(deviceType) )
        {
          return parent.getName();
        }
      }
      return null;
    }
  }

  /**
   * Resolves the "history:" space relative to this component. Any failure to resolve yields null
   * rather than an exception.
   */
  public BHistorySpace getHistorySpace()
  {
    try
    {
      BOrd ord = BOrd.make("history:");
      return (BHistorySpace)ord.get(this);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  // Overrides

  protected String getQueryPredicate()
  {
    return getHistoryQueryPredicate();
  }

  // Nav Nodes

  /**
   * Always true.
   */
  public boolean hasNavChildren()
  {
    return true;
  }

  /**
   * Return the history node for the given history id, otherwise
   * the regular nav child with the given name.
   *
   * @return nav node for the corresponding history or the regular nav child
   */
  public BINavNode getNavChild(String name)
  {
    // Errors while opening the connection or looking up the id are swallowed, so the lookup falls
    // back to the regular child slot.
    BHistorySpace space = getHistorySpace();
    try (HistorySpaceConnection conn = space.getConnection(null))
    {
      if( space!= null )
      {
        // A name that exists as a history id resolves to a mirror node. That node takes precedence
        // over a component child with the same name.
        BHistoryId id = BHistoryId.make( name );
        boolean exists = conn.exists( id );
        if( exists )
        {
          return new BHistoryMirror( conn.getHistory( id ), this );
        }
      }
    }
    catch (Exception e)
    {
      // do nothing
    }
    return super.getNavChild( name );
  }

  /**
   * Unlike getNavChild, a name that matches neither a history nor a child slot throws
   * UnresolvedException.
   */
  public BINavNode resolveNavChild(String name)
  {
    BINavNode child = getNavChild(name);
    if( child == null )
    {
      throw new UnresolvedException( name );
    }
    return child;
  }

  /**
   * Get all the navnodes under this folder.
   * This includes passing through all of the
   * regular child slots as well.
   *
   * @return component children followed by the history nodes
   */
  public BINavNode[] getNavChildren()
  {
    // get component children
    BINavNode compChildren[] = super.getNavChildren();
    // appendLen counts the component children, which are placed ahead of the history nodes.
    int appendLen = compChildren!=null?compChildren.length:0;

    // get space and bail if not found
    BHistorySpace space = getHistorySpace();
    if (space!= null)
    {
      // notify the space of this nav container
      space.fw( 9903, this, null, null, null);

      // lazy load raw properties
      if (!isSubscribed()) { loadSlots(); lease(); }

      // get device name
      boolean onlyDisplayParentDeviceHistories = getOnlyDisplayParentDeviceHistories();
      String devName = null;
      // Device filtering applies only when the option is on and a device name resolves. With the
      // option on but no device found, histories of all devices are listed.
      if (onlyDisplayParentDeviceHistories)
      {
        devName = getHistoryDeviceName();
      }
      // filter by device only if a device name was found
      boolean devNameFilter = devName != null;

      // retrieve the history query and add to it to display only histories
      // belonging to this device if true
      String predicate = getQueryPredicate();
      boolean predicateExists = predicate!= null && predicate.length()>0;
      // The device condition is spliced only into a non-empty predicate. With no predicate, the
      // device listing further down does the filtering instead.
      if( predicateExists && devNameFilter)
      {
        predicate = predicate.trim();
        String upperCasePredicate = predicate.toUpperCase();
        StringBuffer sb = new StringBuffer();
        // The keyword is matched on an upper-cased copy, so "where" in any case is found, but the
        // original text is what gets copied. For example, "where id.historyName like 'A*'" with
        // device D1 becomes "where id.deviceName='D1' and id.historyName like 'A*'".
        if (upperCasePredicate.startsWith( "WHERE " ))
        {
          // Keeps the first six characters, the keyword plus its trailing space, in their original
          // case.
          sb.append( predicate.substring( 0, 6 ) );
          sb.append( "id.deviceName='" ).append( devName ).append( "'" );
          if (predicate.length() > 6)
          {
            sb.append( " and " ).append( predicate.substring( 6 ) );
          }
        }
        else
        {
          // For a WHERE that follows leading text, idx + 7 spans the leading space, the keyword
          // and the trailing space.
          int idx = upperCasePredicate.indexOf( " WHERE " );
          if (idx>=0)
          {
            sb.append( predicate.substring( 0, idx + 7 ) );
            sb.append( "id.deviceName='" ).append( devName ).append( "'" );
            if (predicate.length() > idx +7)
            {
              sb.append( " and " ).append( predicate.substring( idx + 7 ) );
            }
          }
          else
          {
            // With no WHERE at all, the predicate text follows the device condition unchanged.
            sb.append( "where id.deviceName='" ).append( devName ).append( "' " );
            sb.append( predicate );
          }
        }

        predicate = sb.toString();
      }
      // Any non-empty predicate takes this path and returns from it, never reaching the device
      // listing below.
      if (predicateExists)
      {
        StringBuffer s = new StringBuffer( );
        // Only the id column is selected. Each id is then reopened through the space connection to
        // build its mirror.
        s.append( "history:|bql:select id from sys.histories" );
        s.append( " " ).append( predicate );
        BOrd bqlOrd = BOrd.make( s.toString() );
        BITable<?> table = (BITable<?>) bqlOrd.get(this);


        try (TableCursor<?> cursor = table.cursor())
        {
          try (HistorySpaceConnection conn = space.getConnection(null))
          {
            // Component children are copied only when at least one row came back. An empty result
            // returns compChildren unchanged.
            if (cursor.next())
            {
                ArrayList<BINavNode> children = new ArrayList<>();
                for (BINavNode n : compChildren)
                {
                  children.add(n);
                }

                Column idCol = table.getColumns().get( "id" );
                do
                {
                  BHistoryId id = BHistoryId.make( cursor.cell( idCol ).toString() );
                  children.add( new BHistoryMirror(conn.getHistory( id ), this, devNameFilter) );
                }
                while (cursor.next());

                return children.toArray( new BINavNode[children.size()] );
              }
            }

          }
        // query found no histories
        return compChildren;
        }
      // no device filter: list the histories of all devices
      if (!devNameFilter )
      {
        // Gathers the histories of every device in the space, then sorts them together by display
        // name.
        List<BIHistory> arr = new ArrayList<>();
        BHistoryDevice[] devices = space.listDevices();
        for (int i = 0; i<devices.length; i++ )
        {
          arr.addAll( Arrays.asList( space.listHistories( devices[i] ) ) );
        }
        BIHistory[] histories = arr.toArray( new BIHistory[arr.size()] );
        // Sorting by nav display name makes the mirrors appear alphabetically after the component
        // children.
        SortUtil.sort(histories, histories, histNameComparator);

        int len = histories.length;
        // return new array of combined components + shortcut history nodes
        BINavNode children[] = new BINavNode[len+appendLen];
        for( int i=0; i<appendLen; ++i )
        {
          children[i] = compChildren[i];
        }
        for( int i=0; i<len; ++i )
        {
          children[i+appendLen] = new BHistoryMirror(histories[i], this, devNameFilter);
        }
        return children;

      } else
      {
        // A device name with no matching device in the space leaves only the component children.
        if (space.deviceExists( devName ))
        {
          BHistoryDevice dev = space.getDevice( devName );
          BIHistory histories[] = space.listHistories( dev );
          SortUtil.sort(histories, histories, histNameComparator);
          int len = histories.length;

          // return new array of combined components + shortcut history nodes
          BINavNode children[] = new BINavNode[len+appendLen];
          for( int i=0; i<appendLen; ++i )
          {
            children[i] = compChildren[i];
          }
          for( int i=0; i<len; ++i )
          {
            children[i+appendLen] = new BHistoryMirror(histories[i], this, devNameFilter);
          }
          return children;
        }
      }
    }
    // Reached when the space cannot be resolved or the named device does not exist.
    return compChildren;
  }

  /**
   * Nav children come only from slots and the history query, so direct adds and removes are
   * rejected.
   */
  public void addNavChild(BINavNode node)
  {
    throw new UnsupportedOperationException();
  }

  public void removeNavChild(BINavNode node)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Filter the nav event to see if it is an event we care about.
   * If so we queue up a navTreeWork.
   *
   */
  public void navEvent(NavEvent event)
  {
    // Only events whose ord ends in a history device query are considered. While the device filter
    // is active, events for other devices are ignored.
    BOrd parentOrd = event.getParentOrd();
    // not a history device event so bail
    OrdQuery[] query = parentOrd.parse();
    OrdQuery q = query[query.length-1];
    if (!(q instanceof HistoryQuery)) { return; }
    HistoryQuery hq = (HistoryQuery)query[query.length-1];
    if (!hq.isDeviceQuery()) { return; }
    String devName = hq.getDeviceName();
    // Chooses the device the same way getNavChildren does, so repaints track the histories being
    // shown.
    String filterDevName = getOnlyDisplayParentDeviceHistories() == true ? getHistoryDeviceName() : null;
    if (filterDevName != null && !filterDevName.equals( devName )) { return; }

    BIHistoryNavSupport support = BIHistoryNavSupport.getHistoryNavSupport();
    if (support!=null)
    {
      // not started: do first repaint
      if (work == null) { work = new Work(support.makeNavTreeWork(this)); }

      // only start the work if it is not already running
      if (!work.running)
      {
        // A single Work object is reused. Events that arrive while it runs do not start a second
        // run.
        support.runNavTreeWork(work);
      }
    }
  }

  public AgentList getAgents(Context cx)
  {
    AgentList agents = super.getAgents(cx);
    agents.add("workbench:NavContainerView");
    return agents;
  }

////////////////////////////////////////////////////////////////
// BINavNode
////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("historyShortcutFolder.png");
  public BIcon getIcon() { return icon; }

  /**
   * Compares histories by nav display name under a null context, using case-sensitive String
   * ordering.
   */
  static private class HistoryNameComparator implements Comparator<BIHistory>
  {
    public int compare(BIHistory h1, BIHistory h2)
    {
      return h1.getNavDisplayName(null).compareTo(h2.getNavDisplayName(null));
    }

    public boolean equals(Object o)
    {
      return o instanceof HistoryNameComparator;
    }
  }

  @Override
  public Object fw(int message, Object resource, Object a1, Object a2, Object a3)
  {
    // refresh only while the component is not running
    if( !isRunning() )
    {
      // Refresh triggers are evaluated only while the component is not running.
      boolean refresh = false;
      switch( message )
      {
        case 2 : // changed()
        {
          Slot p = (Slot)resource;
          // Only committed changes to the predicate, the filter flag or the historyDeviceName slot
          // trigger a repaint.
          refresh =  a1==Context.commit && ( p.equals(historyQueryPredicate) ||  p.equals(onlyDisplayParentDeviceHistories) || p.getName().equals("historyDeviceName") ) ;
          break;
        }
        case 3 : // added()
        {
          Slot p = (Slot)resource;
          refresh = a1==Context.commit && p.getName().equals("historyDeviceName");
          break;
        }
        case 4 : // removed()
        {
          Slot p = (Slot)resource;
          // For removals the context arrives in a2, not a1.
          refresh = a2==Context.commit && p.getName().equals("historyDeviceName");
          break;
        }
        case 5 : // renamed()
        {
          Slot p = (Slot)resource;
          String oldName = (String)a1;
          // A rename into or out of historyDeviceName changes which device is used, so both names
          // are checked. The context is in a2 here.
          refresh = a2==Context.commit && ( p.getName().equals("historyDeviceName") || oldName.equals("historyDeviceName") );
          break;
        }
      }
      if( refresh )
      {
        BIHistoryNavSupport support = BIHistoryNavSupport.getHistoryNavSupport();
        if( support!=null )
        {
          // not started: do first repaint
          if( work == null ) { work = new Work(support.makeNavTreeWork(this)); }

          // only start the work if it is not already running
          if( !work.running )
          {
            support.runNavTreeWork(work);
          }
        }
      }
    }
  // The message is always forwarded, whether or not a refresh was started.
  return super.fw( message, resource, a1, a2, a3 );
  }

  /**
   * Wraps the work which repaints the tree in the background.
   * The Work class keeps track of whether the work is running.
   */
  protected static class Work implements Runnable
  {
    /**
     * Wraps a runnable so callers can test whether it is still executing.
     */
    public Work(Runnable work) { this.work = work; }

    public void run()
    {
      // The finally block clears the flag even if the wrapped work throws, so later events can
      // start it again.
      try { running = true;  work.run(); }
      finally { running = false; }
    }

    public boolean running = false;
    Runnable work;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  private static final Comparator<BIHistory> histNameComparator = new HistoryNameComparator();
  /**
   * Resolved in getHistoryDeviceName to find the enclosing device.
   */
  private static final BTypeSpec DEVICE_TYPE = BTypeSpec.make("driver:Device" );
  protected Work work = null;
}
