// Stand-in for the LonWorks driver framework's linked queue: a blocking queue of linkable items (com.tridium.lonworks.loncomm).
package com.tridium.lonworks.loncomm;

import java.util.concurrent.LinkedBlockingQueue;

public class LinkedQueue
{
  /** An item of a queue. */
  public interface Linkable
  {
    Linkable getNext();
    void setNext(Linkable next);
  }

  public void enqueue(Linkable item) { items.add(item); }

  /** The next item, waiting for one; null when the waiting thread is interrupted. */
  public Linkable dequeue()
  {
    try
    {
      return items.take();
    }
    catch (InterruptedException e)
    {
      return null;
    }
  }

  public int size() { return items.size(); }

  private final LinkedBlockingQueue<Linkable> items = new LinkedBlockingQueue<>();
}

