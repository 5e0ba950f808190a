package com.tridium.ddf.comm.defaultComm;

import com.tridium.ddf.comm.BIDdfCommunicator;
import com.tridium.ddf.comm.BIDdfUnsolicitedMgr;
import com.tridium.ddf.comm.IDdfDataFrame;

import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Queue;

public abstract class BDdfUnsolicitedMgr 
    extends BComponent
  implements BIDdfUnsolicitedMgr,
             Runnable
{

  /*-
  class BDdfUnsolicitedMgr
  {
    properties
    {
      unsolicitedMessageCount : long <defaultValue=0, min=0, flags=readonly>
    }
  }
   -*/

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "unsolicitedMessageCount"

  /**
   * Slot for the <code>unsolicitedMessageCount</code> property.
   * @see #getUnsolicitedMessageCount
   * @see #setUnsolicitedMessageCount
   */
  public static final Property unsolicitedMessageCount = newProperty(Flags.READONLY, 0, BFacets.make("min", BInteger.make(0)));
  
  /** 
   * Get the value of the <code>unsolicitedMessageCount</code> property.
   * @see #unsolicitedMessageCount
   */
  public long getUnsolicitedMessageCount() { return getLong(unsolicitedMessageCount); } 
  
  /** 
   * Set the value of the <code>unsolicitedMessageCount</code> property.
   * @see #unsolicitedMessageCount
   */
  public void setUnsolicitedMessageCount(long v) { setLong(unsolicitedMessageCount, v, null); } 
  
  //endregion Property "unsolicitedMessageCount"

  //region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfUnsolicitedMgr.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


  public BDdfUnsolicitedMgr() {
  }


  /**
   * Verify the parent communicator implements BIDdfCommunicator.
   */
  public boolean isParentLegal(BComponent parent) {
    // Only a communicator type may host this manager, so the cast in getDdfCommunicator holds once
    // mounted.
    return parent.getType().is(BIDdfCommunicator.TYPE);
  }

  /**
   * Default implementation is to do nothing.
   */
  protected void unsolicitedMgrStarted() {
  }

  /**
   * Default implementation is to do nothing.
   */
  protected void unsolicitedMgrStopped() {
  }


  /**
   * Final; derived classes override unsolicitedMgrStarted instead.
   */
  public final void started() throws Exception {
    // Subclass hook runs before the framework's started handling.
    unsolicitedMgrStarted();
    super.started();
  }

  /**
   * Final; derived classes override unsolicitedMgrStopped instead.
   */
  public final void stopped() throws Exception {
    unsolicitedMgrStopped();
    super.stopped();
  }

  /**
   * Intialize the Queue used to process the unsolicted messages and start the
   * queue processor thread.
   *
   * @see BIDdfUnsolicitedMgr#startUnsolicitedMgr()
   */
  public void startUnsolicitedMgr() {
    // stopUnsolicitedMgr doubles as a "not running" flag, starting true, so a second start while
    // running is ignored and does not spawn another thread.
    if (this instanceof BDdfNullUnsolicitedMgr || !stopUnsolicitedMgr) {
      return;
    }
    stopUnsolicitedMgr = false;
    // A fresh queue per start discards frames left from a previous run.
    unsolicitedFrameManager = new Queue();
    String threadName = "UnsolicitedMgr";
    BIDdfCommunicator comm = getDdfCommunicator(); 
    if (comm != null && comm instanceof BDdfCommunicator) {
      // The thread name carries the communicator's worker thread name, e.g.
      // "UnsolicitedMgr:<worker name>", to tell managers apart in logs.
      threadName = threadName + ':'+((BDdfCommunicator)comm).getWorkerThreadName();
    }
    myThread = new Thread(this, threadName); 
    myThread.start();
  }

  /**
   * Stop the queue processor thread and set the local
   * DdfCommunicator reference to null.
   *
   * @see BIDdfUnsolicitedMgr#stopUnsolicitedMgr()
   */
  public void stopUnsolicitedMgr() {
    // Stopping an already stopped manager is a no-op, so myThread is never null when interrupted
    // below.
    if (this instanceof BDdfNullUnsolicitedMgr || stopUnsolicitedMgr) {
      return;
    }
    stopUnsolicitedMgr = true;
    // The flag is set before the interrupt so the woken thread sees it and leaves its loop instead
    // of sleeping.
    myThread.interrupt();
    ddfCommunicator = null;
  }

  /**
   * Returns the parent's DdfCommunicator.
   */
  public BIDdfCommunicator getDdfCommunicator() {
    if (ddfCommunicator == null) {
      ddfCommunicator = (BIDdfCommunicator)getParent();
    }
    return ddfCommunicator;
  }

  /**
   * Enqueue the unsolicited frame.
   *
   * @see BIDdfUnsolicitedMgr#enqueueUnsolicitedFrame(IDdfDataFrame)
   */
  public void enqueueUnsolicitedFrame(IDdfDataFrame unsolicitedFrame) {
    // The null manager never creates a queue, so enqueueing must be skipped for it.
    if (!(this instanceof BDdfNullUnsolicitedMgr)) {
      unsolicitedFrameManager.enqueue(unsolicitedFrame);
    }
  }

  /**
   * Dequeue and process the queued unsolicited frames. The process
   * frame method is declared abstract, and must be implemented in
   * derived classes.
   *
   * @see #processUnsolicitedFrame(IDdfDataFrame)
   */
  public void run() {
    while (!stopUnsolicitedMgr && myThread == Thread.currentThread()) {
      IDdfDataFrame unsolicitedFrame = null;
      try {
        // A timeout of -1 makes dequeue block until a frame arrives or the thread is interrupted.
        unsolicitedFrame = (IDdfDataFrame)unsolicitedFrameManager.dequeue(-1);
      } catch (InterruptedException ie) {
        if (!stopUnsolicitedMgr) {
          // An interrupt not caused by stopping pauses one second before waiting again, keeping
          // repeated interrupts from spinning the loop.
          try { Thread.sleep(1000); } catch (Exception e) {}
        }
      }
      if (unsolicitedFrame != null) {
        // The count rises for every dequeued frame, whether or not processing later fails.
        setUnsolicitedMessageCount(getUnsolicitedMessageCount()+1);
        try {
          processUnsolicitedFrame(unsolicitedFrame);
        } catch (Exception e) {
          // A failing frame is logged under the thread name and the loop keeps running, so one bad
          // frame does not end unsolicited processing.
          getDdfCommunicator().getLog().error(myThread.getName(),e);
        }
      }
    }
  }

  /**
   * An unsolicited frame has been dequed and now needs to be processed.
   * This method is to be implemented by derived classes.
   */
  public abstract void processUnsolicitedFrame(IDdfDataFrame unsolicitedFrame) throws Exception;


  /**
   * Reset the statistics.
   */
  public void resetStatistics() {
    setUnsolicitedMessageCount(0);
  }

//////////////////////////////////////////////////////////
// Private
//////////////////////////////////////////////////////////
  private Queue unsolicitedFrameManager = null;
  /**
   * True means stopped; written by start and stop on one thread and read by the processor thread.
   */
  private boolean stopUnsolicitedMgr = true;
  private volatile Thread myThread = null;
  private BIDdfCommunicator ddfCommunicator;

}
