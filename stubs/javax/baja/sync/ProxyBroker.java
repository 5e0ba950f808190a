// Stand-in for the framework's component sync (javax.baja.sync.ProxyBroker): the master side of the
// proxies of a component space on another side. It loads components for that side (their state to a
// depth, as LoadOps), and the components subscribed through it have their events (value changes,
// added, removed and renamed slots, flags and facets changes, fired topics) turned into sync ops.
// The ops its plugin accepts gather in a buffer that the plugin detaches to send; the plugin is told
// of each new op.
package javax.baja.sync;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BValue;
import javax.baja.sys.Slot;
import javax.baja.sys.Subscriber;

public class ProxyBroker
{
  /** What the broker's owner decides and is told. */
  public interface IProxyBrokerPlugin
  {
    /** A new op is in the buffer. */
    void newSyncOp(SyncOp op);
    /** Whether the op is to be sent at all. */
    boolean isValidSyncOp(SyncOp op);
  }

  public ProxyBroker(BComponentSpace space, IProxyBrokerPlugin plugin)
  {
    this.space = space;
    this.plugin = plugin;
    this.buffer = new SyncBuffer(space, false);
  }

  public BComponentSpace getSpace() { return space; }

  public void start() { running = true; }

  /** Stops: every subscription ends. */
  public void stop()
  {
    running = false;
    subscriber.unsubscribeAll();
  }

  public boolean isRunning() { return running; }

  /** Loads the component (to the depth) for the other side and subscribes it: its events become ops. */
  public void subscribeOp(BComponent c, int depth, boolean virtual)
  {
    if (!subscriber.isSubscribed(c)) subscriber.subscribe(c);
    add(new LoadOp(c, depth));
  }

  /** Loads the component (to the depth) for the other side. */
  public void loadOp(BComponent c, int depth, boolean virtual)
  {
    add(new LoadOp(c, depth));
  }

  public void unsubscribe(BComponent c) { subscriber.unsubscribe(c); }

  public boolean isSubscribed(BComponent c) { return subscriber.isSubscribed(c); }

  /** The ops gathered since the last detach; a new buffer gathers from here on. */
  public synchronized SyncBuffer detachBuffer()
  {
    SyncBuffer b = buffer;
    buffer = new SyncBuffer(space, false);
    return b;
  }

  private void add(SyncOp op)
  {
    if (!running || !plugin.isValidSyncOp(op)) return;
    synchronized (this) { buffer.add(op); }
    plugin.newSyncOp(op);
  }

  /** The sync op of a component event, or null for none. */
  static SyncOp toSyncOp(BComponentEvent event)
  {
    BComponent c = event.getSourceComponent();
    Slot slot = event.getSlot();
    BValue v = event.getValue();
    switch (event.getId())
    {
      case BComponentEvent.PROPERTY_CHANGED: return new SetOp(c, slot.getName(), v.newCopy());
      case BComponentEvent.PROPERTY_ADDED: return new AddOp(c, slot.getName(), v.newCopy(), c.getFlags(slot), c.getSlotFacets(slot));
      case BComponentEvent.PROPERTY_REMOVED: return new RemoveOp(c, slot.getName());
      case BComponentEvent.PROPERTY_RENAMED: return new RenameOp(c, v.toString(), slot.getName());
      case BComponentEvent.FLAGS_CHANGED: return new SetFlagsOp(c, slot.getName(), c.getFlags(slot));
      case BComponentEvent.FACETS_CHANGED: return new SetFacetsOp(c, slot.getName(), c.getSlotFacets(slot));
      case BComponentEvent.TOPIC_FIRED: return new FireTopicOp(c, slot.getName(), v == null ? null : v.newCopy());
      default: return null;
    }
  }

  private final Subscriber subscriber = new Subscriber()
  {
    public void event(BComponentEvent event)
    {
      SyncOp op = toSyncOp(event);
      if (op != null) add(op);
    }
  };

  private final BComponentSpace space;
  private final IProxyBrokerPlugin plugin;
  private volatile boolean running;
  private SyncBuffer buffer;
}
