// Stand-in for the framework's utilities (javax.baja.util): a queue that merges an item into the
// queued one of the same coalesce key (ICoalesceable) instead of queueing it again; with a
// capacity, a full queue refuses new items.
package javax.baja.util;

public class CoalesceQueue
  extends Queue
{
  public CoalesceQueue() { this(Integer.MAX_VALUE); }
  public CoalesceQueue(int capacity) { this.capacity = capacity; }

  /** True when queued; false when merged into a queued item. */
  public synchronized boolean enqueue(Object item)
  {
    if (item instanceof ICoalesceable)
    {
      Object key = ((ICoalesceable)item).getCoalesceKey();
      for (java.util.ListIterator<Object> it = items.listIterator(); it.hasNext(); )
      {
        Object o = it.next();
        if (o instanceof ICoalesceable && key.equals(((ICoalesceable)o).getCoalesceKey()))
        {
          it.set(((ICoalesceable)o).coalesce((ICoalesceable)item));
          return false;
        }
      }
    }
    if (items.size() >= capacity) throw new IllegalStateException("queue full");
    return super.enqueue(item);
  }

  private final int capacity;
}
