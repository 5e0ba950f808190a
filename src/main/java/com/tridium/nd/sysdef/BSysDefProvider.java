/*
 * An abstract network extension that runs a provider: it keeps a lifecycle state, hands out
 * sessions and periodically deletes station entries that the local station can no longer reach. In
 * a proxy component space, createSession leases the component and returns a Fox-backed session.
 * Otherwise sessions come from the subclass's makeSession and are tracked in a set guarded by
 * sessionLock, and they are only allowed between startup and shutdown. Startup enables sessions,
 * runs the persist task, sets running and purges. Shutdown disables sessions and then either waits
 * for sessionClosed to drain them or closes them all. The lock order is the provider monitor
 * first, then sessionLock.
 */
package com.tridium.nd.sysdef;

import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BServerConnections;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.driver.BDevice;
import javax.baja.driver.BNetworkExt;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nd.BStationRole;
import javax.baja.nd.SysDefSession;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Version;
import javax.baja.xml.XWriter;

public abstract class BSysDefProvider
  extends BNetworkExt
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "state"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the 'state' property.
   * @see #getState
   * @see #setState
   */
  public static final Property state = newProperty(3, BProviderState.stopped,null);
  
  /**
   * Get the 'state' property.
   * @see #state
   */
  public BProviderState getState() { return (BProviderState)get(state); }
  
  /**
   * Set the 'state' property.
   * @see #state
   */
  public void setState(BProviderState v) { set(state, v, null); }

////////////////////////////////////////////////////////////////
// Property "faultCause"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the 'faultCause' property.
   * @see #getFaultCause
   * @see #setFaultCause
   */
  public static final Property faultCause = newProperty(3, "",null);
  
  /**
   * Get the 'faultCause' property.
   * @see #faultCause
   */
  public String getFaultCause() { return getString(faultCause); }
  
  /**
   * Set the 'faultCause' property.
   * @see #faultCause
   */
  public void setFaultCause(String v) { setString(faultCause, v, null); }

////////////////////////////////////////////////////////////////
// Action "startup"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the 'startup' action.
   * @see #startup()
   */
  public static final Action startup = newAction(16, null);
  
  /**
   * Invoke the 'startup' action.
   * @see #startup
   */
  public void startup() { invoke(startup, null, null); }

////////////////////////////////////////////////////////////////
// Action "shutdown"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the 'shutdown' action.
   * @see #shutdown(BBoolean immediate)
   */
  public static final Action shutdown = newAction(16, BBoolean.FALSE, null);
  
  /**
   * Invoke the 'shutdown' action.
   * @see #shutdown
   */
  public void shutdown(BBoolean immediate) { invoke(shutdown, immediate, null); }

////////////////////////////////////////////////////////////////
// Action "purge"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the 'purge' action.
   * @see #purge()
   */
  public static final Action purge = newAction(16, null);
  
  /**
   * Invoke the 'purge' action.
   * @see #purge
   */
  public void purge() { invoke(purge, null, null); }

////////////////////////////////////////////////////////////////
// Topic "providerEvent"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the 'providerEvent' topic.
   * @see #fireProviderEvent
   */
  public static final Topic providerEvent = newTopic(0, null);
  
  /**
   * Fire an event for the 'providerEvent' topic.
   * @see #providerEvent
   */
  public void fireProviderEvent(BProviderEvent event) { fire(providerEvent, event, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }

  /** Static Type instance for this class. */
  public static final Type TYPE = Sys.loadType(BSysDefProvider.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
////////////////////////////////////////////////////////////////
// Manual Methods
////////////////////////////////////////////////////////////////
  
  public final BNiagaraNetwork getNiagaraNetwork() { return (BNiagaraNetwork) getNetwork(); }

  /**
   * Every version whose isNull is false counts as compatible.
   */
  public boolean isCompatible(Version ver)
  {
    return !ver.isNull();
  }
   
  /**
   * Cancels the pending scheduled purge, if there is one, and clears the reference so a later call
   * does nothing.
   */
  private void cancelTicket()
  {
    if (ticket != null) 
    {
      ticket.cancel();
      ticket = null;
    }   
  }

  ////////////////////////////////////////////////////////////////
  // Session Management
  ////////////////////////////////////////////////////////////////  
  
  public final ProviderSession createSession(String sessionName, Context cx)
  {
    // Carries the name as a sessionName_ facet layered over the caller's context; doPurge passes a
    // null context here.
    BasicContext bc = new BasicContext(cx, BFacets.make("sessionName_", sessionName));
    return createSession(bc);
  }
  
  public final ProviderSession createSession(Context cx)
  {
    // Proxy sessions are neither added to the sessions set nor gated by allowSessions, only by the
    // state read after lease(1); sessionClosed ignores them for the same reason.
    if (getComponentSpace().isProxyComponentSpace())
    {
      lease(1);
      if (!getState().isRunning())
        throw new SysDefException("Provider is not running.");
      return new FoxProviderSession(getNiagaraNetwork(), this, cx);
    }
    else
    {   
      ProviderSession session = null;
      // Checking allowSessions and registering the session under the same lock means a concurrent
      // shutdown either sees this session in the set or makes this call throw, never neither.
      synchronized(sessionLock)
      {
        if (!allowSessions) 
          throw new SysDefException("Provider is not running.");
        session = makeSession(cx);
        sessions.add(session);
      }
      return session;
    }
  }
      
  protected abstract ProviderSession makeSession(Context cx);

  public final void sessionClosed(ProviderSession session)
  {
    // Proxy sessions were never tracked, so there is nothing to remove.
    if (getComponentSpace().isProxyComponentSpace()) return;

    // Take the provider lock before the session lock, in the same order as doShutdown.
    synchronized(this)
    {
      synchronized(sessionLock)
      {
        sessions.remove(session);
        if (!allowSessions)
        {
          // Finishes a graceful shutdown: once sessions are disallowed and the state is stopping,
          // the last tracked session to close moves the provider to stopped.
          if (getState().isStopping() && (sessions.size() == 0))
            setState(BProviderState.stopped);
        }
      }
    } 
  }

  ////////////////////////////////////////////////////////////////
  // Lifecycle
  ////////////////////////////////////////////////////////////////  
  
  public void doStartup()
  {
    synchronized(this)
    {
      // Starting or running returns quietly, so repeated startups are harmless. Stopping or an
      // unrecoverable error throws SysDefException with the reason, and any other non-stopped
      // ordinal is an IllegalStateException.
      if (!getState().isStopped())
      {
        StringBuffer err = new StringBuffer().append("Cannot startup the provider: ");
        switch (getState().getOrdinal())
        {
          case BProviderState.STARTING:
          case BProviderState.RUNNING:
            return;
          case BProviderState.STOPPING:
            err.append("It is in the process of shutting down.");
            break;
          case BProviderState.UNRECOVERABLE_ERROR:
            err.append("An unrecoverable error has occured.");
            break;
          default:
            throw new IllegalStateException(getState().toString());
        }
        throw new SysDefException(err.toString());
      }
      setState(BProviderState.starting);
      // Sessions are enabled before the persist task runs and before the state becomes running.
      synchronized (sessionLock) { allowSessions = true; }
      getNiagaraNetwork().getLocalStation().getPersistTask().execute();
      setState(BProviderState.running);
      // Because the state is already running, the purge's finally block schedules the next purge
      // 12 hours out.
      purge();
    }
  }
  
  public void doShutdown(BBoolean immediate)
  {
    synchronized(this)
    {
      // Running proceeds. Stopping proceeds only when immediate is true, so a graceful shutdown
      // already under way can be escalated to a forced one. Stopped or an unrecoverable error
      // returns, and starting throws.
      if (!getState().isRunning())
      {
        StringBuffer err = new StringBuffer().append("Cannot shutdown the provider: ");
        switch (getState().getOrdinal())
        {
          case BProviderState.STARTING:
            err.append("It is in the process of starting.");
            throw new SysDefException(err.toString());
          case BProviderState.STOPPING:
            if (!immediate.getBoolean()) return;
            break;
          case BProviderState.UNRECOVERABLE_ERROR:
          case BProviderState.STOPPED:
            return;
          default:
            throw new IllegalStateException(getState().toString());
        }
      }
      setState(BProviderState.stopping);
      // The ticket is cancelled after the state leaves running, so a purge finishing afterwards
      // sees a non-running state and does not reschedule itself.
      cancelTicket();
      synchronized (sessionLock) 
      { 
        allowSessions = false; 
        // With no open sessions the provider stops at once. For a non-immediate shutdown with
        // sessions open, the state stays stopping until sessionClosed removes the last one.
        if (sessions.size() == 0) 
        {
          setState(BProviderState.stopped);
        }
        else if (immediate.getBoolean()) 
        {
          // Closing works over a copy, so changes to the set while sessions close do not disturb
          // the loop.
          SysDefSession[] openSessions = sessions.toArray(new SysDefSession[sessions.size()]);
          for (int i=0;i<openSessions.length;i++)
          {
            if (log.isLoggable(Level.FINE))
              log.fine("Forcing close of session: "+((ProviderSession)openSessions[i]).getSessionName());
            openSessions[i].close();
          }
          
          // Next, each Fox server connection's sysdef channel is told its session closed. A
          // failure on one connection is printed and skipped, so the rest are still notified.
          BFoxService foxService = (BFoxService) Sys.getService(BFoxService.TYPE);
          BServerConnections conns = foxService.getServerConnections();
          BFoxServerConnection[] fsessions = (BFoxServerConnection[]) conns.getChildren(BFoxServerConnection.class);
          for (int i=0;i<fsessions.length;i++)
          {
            try
            {
              fsessions[i].getChannels().get("sysdef", BSysDefChannel.TYPE).sessionClosed(null);
            }
            catch (Exception ex)
            {
              ex.printStackTrace();
            }
          }
          // The forced path ends stopped whether or not the session closes already set that state.
          setState(BProviderState.stopped);
        }         
      }
    }
  }

  /**
   * Candidates come from loadStationNames; the root, its supervisors and everything reachable from
   * the root through subordinate links are kept, and the rest are deleted. Example: names
   * {A,B,C,D}, root A, A's supervisor B, A's subordinate C, C's subordinate A; the walk keeps C,
   * skips A the second time and deletes D.
   */
  public void doPurge()
  {
    ProviderSession fw = null;
    try
    {
      cancelTicket();
      // The purge uses an ordinary session, so while sessions are disallowed this throws
      // SysDefException and the catch only logs it at FINE.
      fw = createSession("Purge", null);
      BProviderStation root = (BProviderStation)fw.getLocalStation(); 
      if (root == null) 
      {
        log.fine("Nothing to purge, the local host is not in the provider yet.");
        return;
      }
      
      HashSet<String> unreachable = new HashSet<String>();
      loadStationNames(unreachable);
      
      // The write lock waits until every holder of the blockPurge read lock has released it and
      // keeps new ones out during deletion. Names are loaded before the lock is taken.
      purgeLock.writeLock().lock();
      try
      {
        unreachable.remove(root.getStationName());
        String[] rootSups = fw.getRoleRefs(root, BStationRole.supervisor);
        for (int i=0;i<rootSups.length;i++)
        {
          unreachable.remove(rootSups[i]);
        }
        findReachable(root, unreachable, fw);
        Iterator<String> iter = unreachable.iterator();
        while (iter.hasNext())
        {
          String toDelete = iter.next();
          log.fine("Purging orphan: "+toDelete);
          fw.delete(toDelete); 
        }
      }
      finally 
      { 
        purgeLock.writeLock().unlock(); 
      }
      // If orphans were removed from the provider, signal
      // every supervisor station to purge as well.
      if (unreachable.size() != 0)
      {
        // Every device is cast to BNiagaraStation, so the network must hold only that type.
        BDevice[] devices = getNiagaraNetwork().getDevices();
        for (int i=0;i<devices.length;i++)
        {
          BNiagaraStation station = (BNiagaraStation) devices[i];
          if (station.getSysDef().getRole().isSupervisor())
          {
            if (log.isLoggable(Level.FINE))
              log.fine("Forcing supervisor "+devices[i].getName()+" to purge.");
            station.getSysDef().getSyncTask().setSignalPurge(true);
          }
        }
      }
    }
    catch (Exception x)
    {
      if (log.isLoggable(Level.FINE))
        log.fine("Purge failed: "+x.getMessage());
    }
    finally
    {
      // While the provider is running, the finally block reschedules the next purge 12 hours out,
      // even after a failure or an early return. The early return still passes through here.
      if (fw != null) fw.close();
      synchronized(this)
      {
        // Checking the state and scheduling happen under the monitor so they cannot interleave
        // with doShutdown's state change and ticket cancel.
        if (getState().isRunning())
          ticket = Clock.schedule(this, BRelTime.makeHours(12), purge, null);
      }
    }
  }
  
  /**
   * Fills the set with the station names the provider holds; these are the purge candidates.
   */
  protected abstract void loadStationNames(HashSet<String> names);
  
  /**
   * This is a depth-first walk over subordinate links. A visited set keeps each subordinate from
   * being walked more than once, so cycles and shared branches end.
   */
  private void findReachable(BINiagaraStation current, HashSet<String> unreachable, ProviderSession fw)
  {
    // A fresh visited set is used for each walk.
    findReachable(current, unreachable, fw, new HashSet<String>());
  }

  private void findReachable(BINiagaraStation current, HashSet<String> unreachable, ProviderSession fw, HashSet<String> visited)
  {
    // A null station, such as a name getStation cannot resolve, ends that branch.
    if (current == null)
      return;
    String[] subordinates = fw.getRoleRefs(current, BStationRole.subordinate);
    for (int i=0;i<subordinates.length;i++)
    {
      // Set.add returns false for a name already seen, which stops cycles and repeated descents
      // through shared branches.
      if (!visited.add(subordinates[i])) continue;
      unreachable.remove(subordinates[i]);
      findReachable(fw.getStation(subordinates[i]), unreachable, fw, visited);
    }
  }
  
  /**
   * Read holds come from blockPurge callers and can overlap each other. Only doPurge's deletion
   * phase takes the write lock.
   */
  private final ReentrantReadWriteLock purgeLock = new ReentrantReadWriteLock(); 
  
  final void blockPurge()
  {
    // Read holds belong to the calling thread, so unblockPurge must be called on the same thread
    // or the unlock throws IllegalMonitorStateException.
    purgeLock.readLock().lock();
  }
  
  final void unblockPurge()
  {
    purgeLock.readLock().unlock();
  }

////////////////////////////////////////////////////////////////
// Event Handling
////////////////////////////////////////////////////////////////

  public void started() throws Exception
  {
    super.started();
  }  
 
  public void stopped() throws Exception
  {
    super.stopped();
    // Stopping the component forces an immediate shutdown, which closes any open sessions.
    shutdown(BBoolean.TRUE);
  }
  
////////////////////////////////////////////////////////////////
// Action Handling
////////////////////////////////////////////////////////////////

  public IFuture post(Action action, BValue argument, Context cx)
  {
    // The three lifecycle actions are queued on the network's workers and return no future. If the
    // workers are not running, or setup fails with any other exception (which is printed), the
    // call falls back to the default post.
    if ((action == purge) || (action == startup) || (action == shutdown))
    {
      try
      {
        BNiagaraNetwork nn = (BNiagaraNetwork) getNetwork();
        Invocation i = new Invocation(this, action, argument, cx);
        try
        {
          nn.getWorkers().process(i);
          return null;
        }
        catch (NotRunningException e)
        {
          // fall through to normal invoke mechanism
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return super.post(action, argument, cx);
  }  
  
  private static final BIcon ICON = BIcon.std("cloud.png");  
  public BIcon getIcon() { return ICON; }  
  
  public void spy(SpyWriter out)
    throws Exception
  {
    // One timestamp serves every row, so the open durations are consistent with each other.
    BAbsTime now = BAbsTime.now();
    out.startTable(true);
    out.trTitle("Open Sessions", 3);
    out.w("<tr>");
      out.thTitle("Session Name");
      out.thTitle("Creation Time");
      out.thTitle("Time Open");
    out.w("</tr>");
    // The set is copied under sessionLock, the same lock that guards adds and removes.
    synchronized(sessionLock)
    {
      ProviderSession[] as = sessions.toArray(new ProviderSession[sessions.size()]);
      for(int i=0; i<as.length; i++)
      {
        ProviderSession session = as[i];
        BAbsTime creation = session.getCreation(); 
        out.w("<tr>");
          // The session name is escaped before it is written into the HTML table.
          out.td(XWriter.safeToString(session.getSessionName(), false));
          out.td(creation);
          out.td(creation.delta(now));
        out.w("</tr>");
      }
    }
    out.endTable();
    super.spy(out);
  }
  
  

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////  
  
  protected static final Logger log = Logger.getLogger("niagara.sysdef");

  /**
   * Guards allowSessions and sessions. When both locks are needed, take it after the provider
   * monitor.
   */
  private final Object sessionLock = new Object();
  /**
   * False until doStartup and again after doShutdown; createSession refuses non-proxy sessions
   * while it is false.
   */
  private boolean allowSessions = false;
  private final HashSet<ProviderSession> sessions = new HashSet<ProviderSession>();
  /**
   * The pending 12-hour purge; null when none is scheduled.
   */
  private Clock.Ticket ticket = null;
  
  private final Invocation purgeInvoke = new Invocation(this, purge, null, null);
  
}
