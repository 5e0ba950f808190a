// Stand-in for the framework utilities (javax.baja.util): a first-in first-out queue of work that a
// Worker thread takes and runs.
package javax.baja.util;

import java.util.LinkedList;

public class Queue
  implements Worker.ITodo
{
  public Queue() { this(Integer.MAX_VALUE); }
  /** A queue of at most the count of items; enqueue throws QueueFullException beyond it. */
  public Queue(int maxSize) { this.maxSize = maxSize; }
  private final int maxSize;

  /** The next work for a worker, waiting up to the timeout (ms); null when none came. */
  public Runnable todo(int timeout) throws InterruptedException
  {
    Object o = dequeue(timeout);
    return o instanceof Runnable ? (Runnable)o : null;
  }

  public synchronized boolean enqueue(Object item)
  {
    if (items.size() >= maxSize) throw new QueueFullException();
    items.add(item);
    notifyAll();
    return true;
  }

  /** The oldest item, waiting up to the timeout (ms; negative: no limit) for one; null when none came. */
  public synchronized Object dequeue(long timeout) throws InterruptedException
  {
    long end = System.currentTimeMillis() + timeout;
    while (items.isEmpty())
    {
      if (timeout < 0) { wait(); continue; }
      long left = end - System.currentTimeMillis();
      if (left <= 0) return null;
      wait(left);
    }
    return items.removeFirst();
  }

  public synchronized int size() { return items.size(); }
  /** The oldest item, removed; null if there is none. */
  public synchronized Object dequeue() { return items.isEmpty() ? null : items.remove(0); }
  public synchronized boolean isEmpty() { return items.isEmpty(); }
  /** The oldest item, left in place; null if there is none. */
  public synchronized Object peek() { return items.peekFirst(); }
  public synchronized void clear() { items.clear(); }
  public synchronized Object[] toArray() { return items.toArray(); }

  protected final LinkedList<Object> items = new LinkedList<>();
}
