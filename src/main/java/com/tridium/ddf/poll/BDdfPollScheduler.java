package com.tridium.ddf.poll;

import com.tridium.ddf.comm.req.BIDdfReadRequest;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import java.util.Hashtable;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Schedules BIDdfPollables by handing the base scheduler one BDdfPollableWrapper for each
 * pollable.
 */
public class BDdfPollScheduler extends BPollScheduler
implements BIDdfPollScheduler
{
/*-
class BDdfPollScheduler extends BPollScheduler
{
}
-*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//region Type
@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BDdfPollScheduler.class);
//endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  public BDdfPollScheduler()
  {
  }

///////////////////////////////////////////////////////////////
// Methods
///////////////////////////////////////////////////////////////

  protected void doPoll( BIDdfPollable ddfPollable )
  {
    // Build the pollable's request and send it synchronously.
    BIDdfReadRequest ddfPollRequest = ddfPollable.makePollRequest();
    DdfRequestUtil.communicateSync( ddfPollable.getDdfCommunicator(), ddfPollRequest );
  }

  // Polling runs only while the nearest device or network ancestor is enabled and not in fault.
  boolean isStartable() 
  {
    BComponent parent = (BComponent)getParent();
    while ( parent != null )
    {
      if ( parent instanceof BDevice )
        return !( ( BDevice )parent ).isDisabled() && !( ( BDevice )parent ).isFault();
      else if ( parent instanceof BDeviceNetwork )
        return !( ( BDeviceNetwork )parent ).isDisabled() && !( ( BDeviceNetwork )parent ).isFault();
      parent = ( BComponent )parent.getParent();
    }
    // With no device or network ancestor, polling is always allowed.
    return true;
  }

  @Override
  public void subscribe( BIDdfPollable ddfPollableValue ) 
  { 
    // One wrapper per pollable, kept after unsubscribe, so the base scheduler always sees the same
    // object for subscribe, unsubscribe and any resubscribe.
    BDdfPollableWrapper wrapper = null;
    synchronized ( wrappers )
    {
      wrapper = wrappers.get( ddfPollableValue );
      if ( wrapper == null )
      {
        wrapper = new BDdfPollableWrapper( ddfPollableValue );
        wrappers.put( ddfPollableValue, wrapper );
      }
    }
    super.subscribe( wrapper ); 
  }

  @Override
  public void unsubscribe( BIDdfPollable ddfPollableValue )
  {
    BDdfPollableWrapper wrapper = null;
    synchronized ( wrappers )
    {
      wrapper = wrappers.get( ddfPollableValue );
      // This pollable was never subscribed, so there is nothing to remove.
      if ( wrapper == null )
        return;
    }
    super.unsubscribe( wrapper );
  }

  // Plain pollables are rejected; the BIDdfPollable overloads must be used.
  @Override
  public void subscribe( BIPollable pollable ) 
  { throw new IllegalAccessError( "Use ddfSubscribe instead." ); }
  
  @Override
  public boolean unsubscribe( BIPollable pollable )
  { throw new IllegalAccessError( "Use ddfUnsubscribe instead." ); }


  // Polls the wrapped pollable, or waits a second while polling isn't startable.
  public final void doPoll( BIPollable pollable ) throws Exception
  {
    if ( isStartable() )
    {
      // The cast holds because only wrappers are ever passed to the base scheduler.
      BDdfPollableWrapper ddfPollableWrapper = ( BDdfPollableWrapper )pollable;
      BIDdfPollable ddfPollable = ddfPollableWrapper.wrappedDdfPollable;
      doPoll( ddfPollable );
    }
    else
      Thread.sleep( 1000 );
  }

  Hashtable<BIDdfPollable, BDdfPollableWrapper> wrappers = new Hashtable<BIDdfPollable, BDdfPollableWrapper>();
}
