package javax.baja.event;

import com.tridium.event.BEventChannel;
import com.tridium.event.BEventSourceFolder;
import com.tridium.event.BNiagaraEventDeviceExt;
import com.tridium.fox.sys.BFoxChannelRegistry;
import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BServerConnections;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.baja.agent.AgentList;
import javax.baja.license.Feature;
import javax.baja.sys.Action;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.IllegalNameException;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.Queue;
import javax.baja.util.ThreadPoolWorker;
import javax.baja.util.Worker;

/**
 * The EventService receives events and passes them to its
 * default event source. Queued event recipient invocations are
 * run on the service's own worker thread.
 *
 */
public class BEventService
    extends BAbstractService implements BIEventRoutable, BIRestrictedComponent
{  

////////////////////////////////////////////////////////////////
// Property - defaultSource
////////////////////////////////////////////////////////////////
  public static final Property defaultSource = newProperty(0, new BEventSource(), null);

  public BEventSource getDefaultSource() { return (BEventSource)get(defaultSource); }
 
  public void setDefaultSource(BEventSource v) { set(defaultSource,v,null); }
  
  /**
   * Incoming events are passed on to the default source.
   */
  public final static Action process = newAction(8, new BEvent(), null);

  public void process(BEvent event) { invoke(process, event, null); }
 
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BEventService.class);

  public Type[] getServiceTypes() 
  { 
    return new Type[] { TYPE }; 
  }
  
  public void serviceStarted()
  {
    //Start thread worker
    worker.start(Thread.currentThread().getThreadGroup(), "EventService");
    
    //Start the Event Channel on the Tunnel
    BFoxService fs = (BFoxService)Sys.getService(BFoxService.TYPE);
    BServerConnections connections = fs.getServerConnections();

    // Initialize all existing connections
    BFoxServerConnection[] existingConnections = (BFoxServerConnection[])connections.getChildren(BFoxServerConnection.class);
    for (int i = 0; i < existingConnections.length; i++)
    {
      existingConnections[i].getChannels().get("Event", BEventChannel.TYPE);
    }
      
    getComponentSpace().enableMixIn(BNiagaraEventDeviceExt.TYPE);

  }
  
  public void serviceStopped()
  {
    // Stopping the worker stops queued recipient invocations from being run.
    worker.stop();
    
    getComponentSpace().disableMixIn(BNiagaraEventDeviceExt.TYPE);
    
  }

  public boolean isChildLegal( BComponent kid )
  {
    // The only folders allowed are event source folders; every other child is left to the
    // superclass check.
    if( kid.getType().is( BFolder.TYPE ) )
    {
      if( ! kid.getType().is( BEventSourceFolder.TYPE ) )
      {
        return false;
      }
    }
    return super.isChildLegal( kid );
  }

  /***************************************************************
  * Make sure that the child won't have a name conflict with 
  * any other existing event source
  ***************************************************************/
  public void checkAdd(String name, BValue child, int flags, BFacets facets, Context cx)
  {
    // Applied only while running. Lookup falls back to the default source when the name is
    // unknown. So an add is refused when it is named "defaultSource" or when the name already
    // exists anywhere in the service or its source folders.
    if(isRunning() && child.getType().is(BEventSource.TYPE))
    {
      BEventSource fs = getEventSource(name);
      
      if(name.equals("defaultSource") || !fs.getName().equals("defaultSource"))
      {
        throw new LocalizableRuntimeException("event", "DuplicateEventSource", new String[] {name}); //$NON-NLS-1$
      }
    }
    
    super.checkAdd(name, child, flags, facets, cx);
  }

  /***************************************************************
  * Make sure that the child's new name won't have a name
  * conflict with any other existing event source
  ***************************************************************/
  public void checkRename(Property p, String newName, Context cx)
  {  
    // Same rule as checkAdd, applied to the new name: it must not be "defaultSource" and must not
    // match any existing source.
    if(isRunning() && p.getType().is(BEventSource.TYPE))
    {
      BEventSource  fs = getEventSource(newName);  
      
      if(newName.equals("defaultSource") || !fs.getName().equals("defaultSource")) //$NON-NLS-1$
      {
        throw new IllegalNameException("event", "DuplicateEventSource", new String[] {newName}); //$NON-NLS-1$
      }
    }
    
    super.checkRename(p, newName, cx);
  }
  
  public final void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    // Only a super user may place the service, and only under a parent the restricted component
    // check accepts.
    BIRestrictedComponent.checkContextForSuperUser(this, cx);
    BIRestrictedComponent.checkParentForRestrictedComponent(parent, this);
  }

  public static BEventService get() 
  { 
    // Returns null when no EventService is registered.
    return (BEventService)Sys.getService(TYPE); 
  }

  public void doProcess(BEvent event)
  {
    // Events arriving while the service is not operational are dropped, not queued.
    if (!isOperational()) return;
    log.fine("Processing message.");

    getDefaultSource().process(event);
  }
  
  /**
  * Method convenience to return all event sources.
  */
  public final BEventSource[] getEventSources()
  {
    // Collects sources directly under the service, then those in source folders at any depth, in
    // child order.
    List<BEventSource> result = new ArrayList<BEventSource>();
    return getEventSources(result, this);
  }
  
  private final <T extends BEventSource> BEventSource[] getEventSources(List<T> result, BComponent root)
  {
    // Leases the container so its children are loaded before they are read.
    root.lease();

    // Only the array built by the outermost call is used; recursive calls just add to the shared
    // list.
    T[] eventSources = (T[]) root.getChildren(BEventSource.class);
    
    for(int i=0; i<eventSources.length; i++)
      result.add(eventSources[i]);
  
    BEventSourceFolder[] kids = (BEventSourceFolder[])root.getChildren(BEventSourceFolder.class);

    for(int i=0; i<kids.length; i++)
      getEventSources(result, kids[i]);

    return result.toArray(new BEventSource[result.size()]);
  }
  
  /**
  * Method convenience to fetch a BEventSource by its name value.
  * This method performs recursive search querying all child
  * folders of type BEventSourceFolder from this container only.
  */
  public final BEventSource getEventSource(String name)
  {
     // Never returns null: an unknown name yields the default source, which checkAdd and
     // checkRename rely on.
     BEventSource source = getEventSource(this, name);

     if(source == null)
       source = getDefaultSource();

     return source;
  }
  
  private final BEventSource getEventSource(BComponent root, String name)
  {
    root.lease();
    // A slot by this name on the container is returned if it is an event source. Otherwise folders
    // are searched depth first, and the first match in child order wins.
    Property p = root.getProperty(name);
    
    if( p == null || !(root.get(p) instanceof BEventSource))
    {
      BEventSourceFolder[] kids = (BEventSourceFolder[])root.getChildren(BEventSourceFolder.class);
  
      for(int i=0; i<kids.length; i++)
      {
        BEventSource temp = getEventSource(kids[i], name);
  
        if(temp != null)
          return temp;
      }
    }
    else
      return (BEventSource)root.get(p);

    return null;
  }
  
  ////////////////////////////////////////////////////////////////
  // BIEventRoutable implementation. These are methods relative to the
  // defaultSource
  ////////////////////////////////////////////////////////////////

  /**
   * Convenience for <code>routeTo(null, routable)</code>.
   */
  public final BIEventRoutable routeTo(BIEventRoutable routable) 
  {
    // Routing on the service always goes through the default source.
    return getDefaultSource().routeTo(null, routable);
  }

  public final BIEventRoutable routeTo(String filterListName, BIEventRoutable routable)
  {
    return getDefaultSource().routeTo(filterListName, routable); 
  }
  
  /**
   * Get the license feature associated with this service.
   */
  public final Feature getLicenseFeature()
  {
    return Sys.getLicenseManager().getFeature("tridium", "eventService");
  }
  
  public AgentList getAgents(Context cx)
  {
    AgentList list = super.getAgents(cx);
    // The wire sheet view is moved to the top of the agent list.
    list.toTop("wiresheet:WireSheet");
    return list;
  }

  public BIcon getIcon() { return icon; }

  private static final BIcon icon = BIcon.make("module://event/icons/eventService.png");
  
  ///////////////////////////////////////////////////////////////////
  // Instance Fields
  ///////////////////////////////////////////////////////////////////
  
  public final static Logger log = Logger.getLogger("event");
  /**
   * Shared with BEventRecipient.post, which adds process invocations here for the worker thread.
   */
  Queue queue = new Queue();
  private Worker worker = new ThreadPoolWorker(queue);
   
  static
  {
    // Runs once when the class loads, so the "Event" channel prototype is in the Fox registry
    // before any service starts.
    BFoxChannelRegistry.getPrototype().add("Event", new BEventChannel() );
  }
}
