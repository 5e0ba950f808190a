package com.tridium.ccn.util;

/*
 * MessageQueueHelper.java
 *
 * Supports the queueing of messages to the service associated with the message queue
 *
 */
public abstract class MessageQueueHelper implements Runnable
{
  protected abstract String getName();

  public void init() 
  {
    // init must run before start, writeQueue or stop, since those use myQueue.
    myQueue = new Queue(getName(),getQueueSize());
  }

  public void start()
  {
    //Tell the queue thread it can run.
    stopService = false;
    Thread thread = new Thread(this, getName() + "Thread");
    thread.start();
  }

  public void stop()
  {
    stopService = true;
    try {
      // The null only wakes a run thread that is blocked in dequeue, so it can see stopService and
      // return. If the queue is full this throws and the stack trace is printed.
      myQueue.enqueue(null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void cleanup()
  {
    myQueue = null;
  }

  protected abstract void processMsg(Object msg);

  protected int getQueueSize() {return 16;}

  protected void writeQueue(Object msg)
  {
    try 
    {
      // A non-blocking enqueue is used, so when the queue is full the message is dropped and the
      // exception is printed.
      myQueue.enqueue(msg,false);
      fullCount = 0;
    } 
    catch (Exception e) 
    {
      e.printStackTrace();
    }
  }


  ////////////////////////////////////////////////////////////////////
  // Required overrides from Runnable
  ////////////////////////////////////////////////////////////////////
  public void run()
  {
    while(true)
    {
      try 
      {
        Object msg = myQueue.dequeue();   //Block until there is something to do
        // stopService is read after the wake-up, so any message dequeued after stop is discarded
        // without processing.
        if (stopService) return; //If I've been told to stop, stop processing.
        processMsg(msg);
      }
      catch (Exception e) 
      {
        e.printStackTrace();
        if (stopService) return; //The queue may have been cleaned up after stop.
      }
    }
  }



  private Queue myQueue;
  private boolean stopService;
  private int fullCount = 0;



}
