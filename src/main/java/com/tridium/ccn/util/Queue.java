/*
 * Implements a bounded first-in, first-out ring buffer that several threads share, and every
 * method that touches its state is synchronized on the instance. Producers call enqueue, which
 * throws when the buffer is full unless asked to block. Consumers call dequeue or dequeueInBulk,
 * which wait either indefinitely or for one timeout period. Each insert or removal calls notifyAll
 * so that threads waiting on the other side check the state again.
 */
package com.tridium.ccn.util;

/**
 * A simple Queue object used for moving objects that are
 * in support of device commands between the competing 
 * configuration and runtime threads
 *
 */
public class Queue 
{
  ///////////////////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////////////////
  public Queue(String name, int queueSize) 
  {
    this.name = name;
    // With a requested size of 16 the array has 17 cells. Because front == back means full, at
    // most 16 items can be held.
    this.queueSize = queueSize+1; // allow for wasted cell due to a front
    //of one especially when queue is not empty
    queue = new Object[this.queueSize];
  }

  ///////////////////////////////////////////////////////////////////////////
  public String getName() 
  //////////////////////////////////////////////////////////////////////////
  {
    return name;
  }


  ///////////////////////////////////////////////////////////////////////////
  public synchronized Object dequeue() 
  //////////////////////////////////////////////////////////////////////////
  {
    // The value -1 tells the timed version to wait until an item arrives, with no time limit.
    return dequeue(-1L);    
  }

  ///////////////////////////////////////////////////////////////////////////
  public synchronized Object dequeue(long timeout) 
  //////////////////////////////////////////////////////////////////////////
  {
    Object object = null;

    while( isEmpty() )
    {
      try {
        // An interrupt is swallowed and the loop checks again, so only an item or an expired
        // timeout ends the wait.
        if( timeout == -1 )
          wait();
        else {
          wait(timeout);
        }
      }
      catch (InterruptedException _interruptedException) { }

      // A timed wait gets only one try: if the queue is still empty after it, null is returned.
      // That null looks the same as a null item that was enqueued.
      if( timeout != -1 ) {
        if( isEmpty() )
          return null;
      }
    }

    // front always points at the cell just before the oldest item, so it moves forward first and
    // the item is read from there.
    front = (front+1) % queueSize;
    object = queue[front];
    // Clearing the cell drops the array's reference to the item.
    queue[front] = null;
    notifyAll(); // for enqueue threads
    return object;
  }

  ///////////////////////////////////////////////////////////////////////////
  public synchronized Object[] dequeueInBulk(long timeout) 
  //////////////////////////////////////////////////////////////////////////
  {
    // When the queue is empty, the caller waits for a single item and gets a one-element array, or
    // null if the timeout expires.
    if (isEmpty()) 
    {
      Object[] result = new Object[1];
      result[0] = dequeue(timeout);
      if (result[0] == null) return null;
      else return result;
    } 
    else 
    {
      int size = size();
      if (size < 1) throw new IllegalArgumentException("Queue size is less than 1?");
      Object[] result = new Object[size];
      for (int i=0; i<size; i++) 
      {
        // The lock is held for the whole loop, so all size items are still present and no call
        // ever waits.
        result[i] = dequeue(0L);
      }
      return result;
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  public synchronized Object[] dequeueInBulk() 
  //////////////////////////////////////////////////////////////////////////
  {
    return dequeueInBulk(-1L);
  }



  ///////////////////////////////////////////////////////////////////////////
  public synchronized  int size() 
  //////////////////////////////////////////////////////////////////////////
  {
    if (front == back) 
    {
      return queueSize - 1;
    } 
    else if (back < front) 
    {
      // Wrapped case: with 17 cells, front 15 and back 2, this gives 2 + 16 - 15 = 3 items, in
      // cells 16, 0 and 1.
      return back + (queueSize - 1) - front;
    } 
    else 
    {
      // With front 0 and back 5, the items sit in cells 1 to 4, so there are 4.
      return back - (front+1);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  public synchronized void  enqueue(Object object, boolean block) 
    throws Exception
  //////////////////////////////////////////////////////////////////////////
  {
    while( isFull() )
    {
      // A non-blocking call fails at once, and the item is not stored.
      if( block == false )
        throw new Exception("Queue Full");
      else {
        try
        {
          // The loop re-checks isFull after each wake-up, so it writes only once a cell is free.
          wait();
        }
        catch ( InterruptedException _interruptedException )
        {
          Object[] args = new Object[1];
          args[0] = name;
          throw new Exception("Enqueue Interrupted");
        }

      }
    }


    // back is the next free cell: write there first, then advance it.
    queue[back] = object;
    back = (back + 1) % queueSize;
    notifyAll(); // for dequeue threads

  }

  ///////////////////////////////////////////////////////////////////////////
  public void  enqueue(Object object) 
    throws Exception
  //////////////////////////////////////////////////////////////////////////
  {
    // The one-argument form never blocks, and it throws once the queue is full.
    enqueue(object, false);
  }




  ///////////////////////////////////////////////////////////////////////////
  public synchronized boolean isFull() 
  //////////////////////////////////////////////////////////////////////////
  {
    return front == back;
  }

  ///////////////////////////////////////////////////////////////////////////
  public synchronized boolean isEmpty() 
  //////////////////////////////////////////////////////////////////////////
  {
    // The queue is empty when back sits directly after front. At the start, front 0 and back 1
    // give this state.
    return (front + 1) % queueSize == back;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Private Data
  ///////////////////////////////////////////////////////////////////////////

  private Object queue[];

  private int front = 0;
  private int back = 1;
  private String name;
  private int queueSize;

}
