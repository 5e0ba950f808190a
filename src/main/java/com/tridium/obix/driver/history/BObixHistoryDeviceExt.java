/*
 * Manages the history imports of an oBIX client and routes their work onto the network queue. The
 * parent must be a BObixClient, because the client, network and logger lookups all cast
 * getParent(). The getClient action returns the client's slot path, and the
 * submitHistoryDiscoveryJob action starts a discovery job at the client's "lobby" value.
 * post(Invocation) enqueues most invocations directly. Archive invocations for faulted imports are
 * throttled through the shared lastArchiveTicks and groupCount fields, which are tuned by
 * retryDelay and retryGroupSize.
 */
package com.tridium.obix.driver.history;

import java.util.logging.Logger;

import javax.baja.driver.history.BHistoryDeviceExt;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.obix.driver.BObixClient;
import javax.baja.obix.driver.BObixNetwork;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 *  BObixHistoryDeviceExt is the history extension of a BObixClient, which
 *  represents the oBIX server. It is used to manage the history imports.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
		  name = "retryDelay",
		  type = "baja:RelTime",
		  defaultValue = "BRelTime.makeSeconds(0)",
		  flags = 4
  ),
  @NiagaraProperty(
		  name = "retryGroupSize",
		  type = "int",
		  defaultValue = "Integer.MAX_VALUE",
		  facets = @Facet(name = "BFacets.MIN", value = "0"),
		  flags = 4
  )	  
})
@NiagaraActions({
  @NiagaraAction(
		  name = "getClient",
		  flags = 4,
          returnType = "baja:Ord"
  ),
  @NiagaraAction(
		  name = "submitHistoryDiscoveryJob",
		  flags = 4,
          returnType = "baja:Ord"
  )
})
public class
BObixHistoryDeviceExt		
  extends BHistoryDeviceExt							    
{ 

//  Property
  public  BRelTime getRetryDelay() { return (BRelTime)get(retryDelay); }
  public  void     setRetryDelay(BRelTime  v) { set(retryDelay, v, null); }
  // Sets the minimum time between the starts of retry windows for faulted imports. At the default
  // of zero, almost every faulted archive starts a new window.
  public  static  final Property  retryDelay = newProperty(4, BRelTime.makeSeconds(0), null);

  
  public  int  getRetryGroupSize() { return getInt(retryGroupSize); }
  public  void     setRetryGroupSize(int  v) { setInt(retryGroupSize, v, null); }
  // Sets how many faulted archives may be enqueued in one window, counting the one that opens it.
  // The default of Integer.MAX_VALUE never skips, and a value of 0 behaves like 1.
  public  static  final Property	retryGroupSize = newProperty(4, Integer.MAX_VALUE, BFacets.make("min", 0));  

//  Action
  public  BOrd getClient() { return (BOrd) invoke(getClient, null, null); }
  public  static  final Action  getClient = newAction(4, null);
  

  
  public  BOrd submitHistoryDiscoveryJob() { return (BOrd) invoke(submitHistoryDiscoveryJob, null, null); }
  public  static  final Action  submitHistoryDiscoveryJob = newAction(4, null);
  
  @Override
  public  Type  getType() { return TYPE; }
  public  static  final Type  TYPE = Sys.loadType(BObixHistoryDeviceExt.class);


//////////////////////////////////////////////////////////////////
// Ext Interface
//////////////////////////////////////////////////////////////////

  public void attach()
  {
    // Only recorded here; it is reported by isAttached and spy.
    attached = true;
  }

  public void detach()
  {
    attached = false;
  }

//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////

private boolean attached;
private Logger log;
private long lastArchiveTicks;
private int groupCount;

public BOrd doGetClient()
{
  // Returns the path of the parent client so callers can resolve it by ord.
  return ((BObixClient)getParent()).getSlotPathOrd();
}

public BOrd doSubmitHistoryDiscoveryJob(Context cx)
{
  BObixClient client = (BObixClient)getParent();
  // Passes the client's lobby value as the job argument, and the job later reads it as the
  // starting href through toString.
  BObixHistoryDiscoveryJob job = new BObixHistoryDiscoveryJob(this, client.get("lobby"));
  return job.submit(cx);
}

  /**
   * BHistoryDeviceExt stub
   */
  @Override
  public Type getImportDescriptorType()
  {
    return BObixHistoryImport.TYPE;
  }

  /**
   * BHistoryDeviceExt stub
   */
  @Override
  public Type getDeviceType()
  {
    return BObixClient.TYPE;
  }
    
  public Logger getLogger()
  {
    // The logger is created once and cached, so the name is derived from the client logger only on
    // the first call.
    if (log == null)
    {
      try
      {
        // Names the logger after the client's logger with a "-Histories" suffix. If that lookup
        // throws, the catch uses the client's own logger instead.
        log = Logger.getLogger(getObixClient().getLogger().getName()+"-Histories");
      }
      catch(Exception x) { log = getObixClient().getLogger(); }
    }
    return log;
  }      
  /**
   * Helper to get the BObixClient from our parent, cast
   * as a BObixClient
   */
  public BObixClient getObixClient() { return (BObixClient)getParent(); } 
  
  /**
   * Get the BObixNetwork for the client
   */
  public BObixNetwork getObixNetwork() { return getObixClient().getObixNetwork(); }
    
  // -- Invocations -------------------------------------------------------  

  public boolean isAttached() {	return attached; }

  /**
   * Enqueue the method invocation onto the network
   */
  public IFuture post(Action action, BValue arg, Context cx)
  {
    // Returns null, so callers get no future to wait on.
    getObixNetwork().enqueue(new Invocation(this, action, arg, cx));
    return null;
  }
  
  /**
   * Enqueue the invocation onto the network. Archive invocations of
   * faulted imports are throttled by the retry delay and group size.
   */
  IFuture post(Invocation invocation)
  {    
  	// Non-archive invocations and archives of imports that are not faulted skip the throttle and
  	// leave the counters untouched.
  	if(invocation instanceof ArchiveInvocation)
  	{
  		BObixHistoryImport hisImport = ((ArchiveInvocation)invocation).getHistoryImport();  		
  		if(hisImport.getStatus().isFault()) 
  		{
  			long now = Clock.ticks();
  			// Example: with a delay of 10000 ms and a group size of 3, a faulted archive at tick
  			// 1000 opens a window (groupCount=1). Archives at 2000 and 3000 raise the count to 3.
  			// One at 4000 is skipped, and the next one after tick 11000 opens a new window.
  			long archiveOkTime = lastArchiveTicks + getRetryDelay().getMillis();
  			if(now > archiveOkTime)
  			{
  				getObixNetwork().enqueue(invocation);
  				lastArchiveTicks = now;
  				groupCount = 1;
  			}
  			else
  			{
  				int groupSize = getRetryGroupSize();
  				if(groupCount < groupSize)
  				{
  					getObixNetwork().enqueue(invocation);
  					groupCount++;
  				}
  				else
  				{
  					// Logs the skip together with the tick at which the next window may open.
  					getLogger().fine("Skipping import of " + hisImport.getName() + " due to retry delay (now=" + now + "; waiting until " + archiveOkTime + ')');
  					// Nothing is enqueued for this import, so it is returned to idle.
  					hisImport.setState(BDescriptorState.idle);
  				}
  			}
  			return null;
  		}
  	}
    getObixNetwork().enqueue(invocation);
    return null;
  }
  
  @Override
  public void spy(SpyWriter out)
    throws Exception
  {
	// Exposes the throttle counters and attach flag on the spy page ahead of the base properties.
	out.startProps("ObixHistoryDeviceExt");
    out.prop("attached", attached);
    out.prop("lastArchiveTicks", lastArchiveTicks);
    out.prop("groupCount", groupCount);    
    out.endProps();
    super.spy(out);
  }
}
