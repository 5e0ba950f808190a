package com.tridium.obix.driver.util;

import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.SlotPath;
import javax.baja.obix.driver.BObixNetwork;
import javax.baja.sys.Action;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * Base class for the discovery jobs run on an oBIX network.
 */
public abstract class BObixDiscoveryJob
    extends BJob 

{
  ///////////////////////////////////////////////////////////////
  // Actions
  ///////////////////////////////////////////////////////////////

/* ------------------------------------------------------------
    discover
------------------------------------------------------------ */

public void discover() { invoke(discover, null, null); }

public static final Action discover = newAction(16,null);  

  ///////////////////////////////////////////////////////////////
  // Define
  ///////////////////////////////////////////////////////////////

    /**
     * Returns the type of the implementing class.
     */
    @Override
    public Type getType()
    { 
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BObixDiscoveryJob.class);


  ///////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////

 /**
  * Default constructor.
  */
  
  public BObixDiscoveryJob()
  {
  } 
  
  /**
   * Creates a job for the given network.
   */
    
  public BObixDiscoveryJob(BObixNetwork network)
  {
      this.network = network;
  }
  
  /**
   * Used to append the name of the result and result itself to the 
   * working list in this job.
   */
  
  public void addResult(String name, BValue result)
  {
      // The trailing "?" asks add for a unique slot name when the escaped name is already used; 2
      // is the flag value passed with the slot.
      add(SlotPath.escape(name) + "?", result, 2);  
  }
  
  /**
   * Called when the discover action runs on the network's queue, not on the posting thread.
   */
  public abstract void doDiscover(); // used by actions

  /**
   * Called when job is commanded to stop
   */
  
  public void doCancel(Context cx)
  {
    // Only sets a flag; doDiscover must poll isCanceled to stop.
    canceled = true;
  }

  /**
   * Called when job is commanded to start
   */
  
  public void doRun(Context cx)
  {
    // Clears a cancel left from an earlier run before starting again.
    canceled = false;
    discover();
  }

//////////////////////////////////////////////////////////////////////
//
// Actions
//
//////////////////////////////////////////////////////////////////////

  /**
   * Routes the discover action through the network's queue.
   */
  @Override
  public IFuture post(Action action, BValue arg, Context cx) 
  {
      // Discover is queued on the network so discovery work runs on its worker; the caller gets no
      // future and cannot wait for it.
      if (action == discover)
      {
          network.enqueue(new Invocation(this, discover, arg, cx));
          return null;
      }  
      return super.post(action, arg, cx);
  }
    
  public BObixNetwork getNetwork()  { return network; }
  
  public boolean isCanceled() { return canceled; }
  public void startJob()
  {
    setJobState(BJobState.running);
    setStartTime(Clock.time());
    // Progress -1 is set before any result is known.
    setProgress(-1);
    resetLog();
  }

  ///////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////
  
  private volatile boolean canceled = false;
  private BObixNetwork network;
}
