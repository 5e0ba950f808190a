// Stand-in for the framework utilities (javax.baja.util): a first-in first-out queue of work that a
// Worker thread takes and runs.
package javax.baja.util;

import java.util.LinkedList;

public class Queue
{
  public synchronized boolean enqueue(Object item)
  {
    items.add(item);
    notifyAll();
    return true;
  }

  /** The oldest item, waiting up to the timeout (ms) for one; null when none came. */
  public synchronized Object dequeue(long timeout) throws InterruptedException
  {
    long end = System.currentTimeMillis() + timeout;
    while (items.isEmpty())
    {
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
