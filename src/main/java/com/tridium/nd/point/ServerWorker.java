package com.tridium.nd.point;

import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.fox.sys.spy.FoxLog;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import java.util.HashMap;
import java.util.Map;

import javax.baja.net.NotConnectedException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Clock;
import javax.baja.sys.Slot;
import javax.baja.sys.Subscriber;
import javax.baja.util.ICoalesceable;

/**
 * Runs on the network's worker pool, batching changed entries of one station into a single
 * "change" request per run.
 */
public class ServerWorker extends Subscriber implements Runnable, ICoalesceable
{
  // interval the worker is registered with
  public static final int WORKER_SLEEP = 1000;

  ServerWorker(BNiagaraPointDeviceExt points)
  {
    station = (BNiagaraStation) points.getDevice();
  }

  /**
   * Connection, channel and log are looked up lazily and cached once found, since they may not
   * exist when the worker is built.
   */
  private BFoxServerConnection getConnection()
  {
    if (connection == null)
      connection = station.getServerConnection();
    return connection;
  }

  private BPointChannel getChannel()
  {
    if (channel == null && getConnection() != null)
      channel = (BPointChannel)getConnection().getChannels().get("point", BPointChannel.TYPE);
    return channel;
  }

  private FoxLog getLog()
  {
    if (log == null && getChannel() != null)
      log = getChannel().log;
    return log;
  }

  public void start()
  {
    BNiagaraNetwork net = station.getNiagaraNetwork();
    if (net != null)
      net.getWorkers().register(this, WORKER_SLEEP);
  }

  public void kill()
  {
    BNiagaraNetwork net = station.getNiagaraNetwork();
    if (net != null)
      net.getWorkers().unregister(this);

    unsubAll();
  }

  /**
   * Disconnection and interruption are dropped quietly; the next run tries again.
   */
  public void run()
  {
    try
    {
      // check for subscription changes
      FoxRequest msg = getSubscriptionChanges();
      if (msg != null)
      {
        if (getChannel() != null)
          getChannel().sendChange(msg);
      }
    }
    catch (NotConnectedException | InterruptedException e)
    {
    }
    catch (Throwable e)
    {
      if (this.getLog() != null)
        this.getLog().error("Error sendChange()", e);
    }
  }

  /**
   * Synchronized with sub, unsub and event so changed and lastSent aren't updated mid-scan.
   */
  private synchronized FoxRequest getSubscriptionChanges()
  {
    long ticksNow = Clock.ticks();
    FoxRequest msg = null;

    if (getChannel() != null && getLog() != null)
    {
      // Copied to an array so the map isn't iterated while sub or unsub could change it.
      ServerEntry[] entries = byMessageId.values().toArray(new ServerEntry[byMessageId.size()]);

      for(int i=0; i<entries.length; ++i)
      {
        ServerEntry entry = entries[i];

        if (!entry.sendUpdate(ticksNow))
          continue;

        if (msg == null)
          msg = getChannel().makeRequest("change");

        msg.add(entry.update(getLog()));
        // Reset after encoding, so a change arriving later is caught by the next run.
        entry.changed = false;
        entry.lastSent = ticksNow;
      }
    }
    return msg;
  }

  public synchronized ServerEntry getEntry(int messageId)
  {
    return byMessageId.get(messageId);
  }

  public synchronized ServerEntry[] getEntries(BComponent component)
  {
    ServerEntry[] entries = byComponent.get(component);
    if (entries == null) return NO_ENTRIES;
    return entries;
  }

  public synchronized ServerEntry[] getAllEntries()
  {
    return byMessageId.values().toArray(new ServerEntry[byMessageId.size()]);
  }

  /**
   * byComponent holds arrays that are replaced, never changed in place, so readers like event can
   * use the array they got after the lock is released.
   */
  public synchronized void sub(ServerEntry entry)
  {
    // add it to byMessageId
    byMessageId.put(entry.messageId, entry);

    // insert entry into byComponent
    ServerEntry[] oldEntries = getEntries(entry.component);
    ServerEntry[] newEntries = new ServerEntry[oldEntries.length+1];
    System.arraycopy(oldEntries, 0, newEntries, 0, oldEntries.length);
    newEntries[oldEntries.length] = entry;
    byComponent.put(entry.component, newEntries);

    // add any component subs I need
    try { super.subscribe(entry.component); }
    catch(Throwable e)
    {
      // If subscription fails, the entry is rolled back; other entries for the component are kept.
      if (this.getLog() != null)
        this.getLog().error("Error subscribe()", e);
      byMessageId.remove(entry.messageId);
      if (oldEntries.length == 0)
        byComponent.remove(entry.component);
      else
        byComponent.put(entry.component, oldEntries);
    }
  }

  public synchronized void unsub(int messageId)
  {
    // lookup:
    //   entry by messageId
    //   entries[] by component
    ServerEntry entry = byMessageId.get(messageId);

    // not subscribed
    if (entry == null) return;

    byMessageId.remove(entry.messageId);
    BComponent component = entry.component;
    ServerEntry[] oldEntries = getEntries(component);

    // last entry for the component: drop it and unsubscribe
    if (oldEntries.length == 1)
    {
      // A single remaining entry for the component must be this entry; anything else means the two
      // maps disagree.
      if (oldEntries[0] != entry) throw new IllegalStateException();
      this.byComponent.remove(component);
      super.unsubscribe(component);
    }
    else
    {
      ServerEntry[] newEntries = new ServerEntry[oldEntries.length-1];
      int n=0;
      // create new entry without the guy we're unsubing
      for(int i=0; i<oldEntries.length; ++i)
        if (oldEntries[i] != entry)
          newEntries[n++] = oldEntries[i];

      // finally update byComponent table
      byComponent.put(component, newEntries);
    }
  }

  public synchronized void unsubAll()
  {
    super.unsubscribeAll();
    byMessageId.clear();
    byComponent.clear();
  }

  /**
   * Marks matching entries changed; the send itself is left to run, which applies minSend and
   * maxSend.
   */
  public void event(BComponentEvent event)
  {
    // ignore all but prop changes (event id 0)
    if (event.getId() != 0)
      return;

    ServerEntry[] entries = getEntries(event.getSourceComponent());
    for (ServerEntry entry : entries)
    {
      // if we're looking for the prop changes for a particular property
      if (entry.path != null && entry.path.length > 0)
      {
        // skip events without a slot or for another property
        Slot slot = event.getSlot();
        // Entries with a path react only to changes of their top-level property; entries without a
        // path react to any change.
        if (slot == null || !slot.equals(entry.path[0]))
          continue;
      }

      // somebody has changed the target, so mark it
      synchronized(this)
      {
        entry.changed = true;
      }
    }
  }

  ////////////////////////////////////////////////////////////////
  // ICoalesceable
  ////////////////////////////////////////////////////////////////

  public String toString() { return station.getName() + ":Server Worker"; }

  /**
   * Using itself as the key means queued runs of this worker coalesce into one.
   */
  public Object getCoalesceKey() { return this; }

  public ICoalesceable coalesce(ICoalesceable c) { return c; }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  public static final ServerEntry[] NO_ENTRIES = new ServerEntry[0];
  private final BNiagaraStation station;
  private FoxLog log = null;
  private BFoxServerConnection connection = null;
  private BPointChannel channel = null;
  private final Map<Integer, ServerEntry> byMessageId = new HashMap<>();
  private final Map<BComponent, ServerEntry[]> byComponent = new HashMap<>();
  
}
