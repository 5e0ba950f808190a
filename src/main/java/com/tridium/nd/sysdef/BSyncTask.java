package com.tridium.nd.sysdef;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraStation;
import com.tridium.util.BRetryableAction;

import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * Runs a SysDef session sync with a station.
 *
 */
public class BSyncTask
  extends BRetryableAction
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "delay"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the 'delay' property.
   * @see #getDelay
   * @see #setDelay
   */
  public static final Property delay = newProperty(0, BRelTime.makeSeconds(1),BFacets.make("min", BRelTime.DEFAULT));
  
  /**
   * Get the 'delay' property.
   * @see #delay
   */
  public BRelTime getDelay() { return (BRelTime)get(delay); }
  
  /**
   * Set the 'delay' property.
   * @see #delay
   */
  public void setDelay(BRelTime v) { set(delay, v, null); }

////////////////////////////////////////////////////////////////
// Property "requestReciprocatedSync"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the 'requestReciprocatedSync' property.
   * When set to true, a sync is executed; it is cleared
   * after a successful sync.
   * @see #getRequestReciprocatedSync
   * @see #setRequestReciprocatedSync
   */
  public static final Property requestReciprocatedSync = newProperty(4, false, null);
  
  /**
   * Get the 'requestReciprocatedSync' property.
   * @see #requestReciprocatedSync
   */
  public boolean getRequestReciprocatedSync() { return getBoolean(requestReciprocatedSync); }
  
  /**
   * Set the 'requestReciprocatedSync' property.
   * @see #requestReciprocatedSync
   */
  public void setRequestReciprocatedSync(boolean v) { setBoolean(requestReciprocatedSync, v, null); }

////////////////////////////////////////////////////////////////
// Property "signalPurge"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the 'signalPurge' property.
   * When set to true, a sync is executed; it is cleared
   * after a successful sync.
   * @see #getSignalPurge
   * @see #setSignalPurge
   */
  public static final Property signalPurge = newProperty(4, false, null);
  
  /**
   * Get the 'signalPurge' property.
   * @see #signalPurge
   */
  public boolean getSignalPurge() { return getBoolean(signalPurge); }
  
  /**
   * Set the 'signalPurge' property.
   * @see #signalPurge
   */
  public void setSignalPurge(boolean v) { setBoolean(signalPurge, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }

  /** Static Type instance for this class. */
  public static final Type TYPE = Sys.loadType(BSyncTask.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  protected BNiagaraSysDefDeviceExt getExt() 
  { 
    return (BNiagaraSysDefDeviceExt) getParent(); 
  }

  protected BNiagaraStation getStation()
  {
    return (BNiagaraStation) getExt().getDevice();
  }

  /**
   * A sync needs an operational extension and roles that the role manager has already synced.
   * Otherwise the attempt fails and is retried.
   */
  protected void doExecution() throws Exception
  {
    BNiagaraSysDefDeviceExt ext = getExt();
    BFoxClientConnection conn = ext.getClientConnection();
    BFoxClientConnection.Interest interest = getExt().makeInterest("syncTask");
    try
    {
      if (!ext.isOperational())
        throw new SysDefException("The SysDef extension is not operational: "+ext.getStatus());
      if (!ext.getRoleManager().isRoleSynced())
        throw new SysDefException("The role manager has not sync'd the roles yet. "+
                                  ext.getRoleManager().getFaultCause());
      // A peer role does not hold the client connection. Only supervisor and subordinate syncs
      // engage it.
      if (!ext.getRole().isPeer()) 
        conn.engageNoRetry(interest);
      // Ordinals 0, 1 and 2 map to the local purge, the sync to a subordinate and the sync to a
      // supervisor. Any other ordinal fails the execution.
      switch (ext.getRole().getOrdinal())
      {
        case 0:
          getStation().getNiagaraNetwork().getSysDefProvider().purge();
          break;
        case 1:
          ext.getSysDefChannel().syncToSubordinate(this);
          break;
        case 2:
          ext.getSysDefChannel().syncToSupervisor(this);
          break;
        default:
           throw new IllegalStateException("Unexpected Role: " + ext.getRole());
      }
      // The request flags are cleared only after a successful sync. A thrown exception leaves them
      // set so the next attempt still sees them.
      setRequestReciprocatedSync(false);
      setSignalPurge(false);
    }
    finally
    {
      // The check guards the case where the interest was never engaged, either for a peer or after
      // an early throw.
      if (conn.isEngaged(interest))
        conn.disengage(interest);
    }
  }

  public IFuture post(Action action, BValue arg, Context cx)
  {
    // Run executions on the parent station's worker.
    if (action == execute)
    {
      BNiagaraStation station = getStation();
      if (station != null) 
      {
        station.getWorker().postAsync(new Invocation(this, action, arg, cx));
        return null;      
      }
    }
    return super.post(action, arg, cx);
  }

  /**
   * A 'requestReciprocatedSync' or 'signalPurge' has been changed
   * <b>to</b> true.  If the component is running, trigger a sync.
   */
  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    // Only a change to true triggers a sync. Clearing a flag after success does not start another
    // execution.
    if (!isRunning()) return;
    if (property == requestReciprocatedSync)
    {
      if (getRequestReciprocatedSync())
        execute();
    }
    else if (property == signalPurge)
    {
      if (getSignalPurge())
        execute();
    }
  }
}
