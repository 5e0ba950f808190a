/*
 * Adapts a BIDdfPollable to the BIPollable the base poll scheduler works with. BDdfPollScheduler
 * creates one wrapper per pollable, subscribes the wrapper in place of the pollable, and unwraps
 * it again when polling.
 */
package com.tridium.ddf.poll;

import com.tridium.ddf.IDdfFacetConst;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDdfPollableWrapper extends BObject 
    implements BIPollable, IDdfFacetConst
{
///////////////////////////////////////////////////////////////
// Type related info
///////////////////////////////////////////////////////////////
  /*-
  class BDdfPollableWrapper extends BObject
  {
  }
  -*/
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfPollableWrapper.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  BDdfPollableWrapper( BIDdfPollable wrapped )
  {
    // The wrapper keeps no other state, so it adds nothing to polling beyond the pollable it
    // holds.
    wrappedDdfPollable = wrapped;
  }
  
  @Override
  public BPollFrequency getPollFrequency()
  {
    // The wrapped pollable's own frequency is used when it has one. A BDdfPollGroup, for example,
    // reports the fastest frequency of its subscribed members, and any other pollable is polled at
    // slow.
    if ( wrappedDdfPollable instanceof BIPollable )
      return ( ( BIPollable )wrappedDdfPollable ).getPollFrequency();
    
    return BPollFrequency.slow;
  }

  BIDdfPollable wrappedDdfPollable;
}
