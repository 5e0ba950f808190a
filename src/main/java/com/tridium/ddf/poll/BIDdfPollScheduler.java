/*
 * Scheduler contract that takes BIDdfPollable values directly; BDdfPollScheduler implements it by
 * wrapping each value for the base scheduler.
 */
package com.tridium.ddf.poll;

import com.tridium.ddf.IDdfFacetConst;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDdfPollScheduler
  extends BInterface, IDdfFacetConst
{
/*-
class BIDdfPollScheduler
{
}
-*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  public void subscribe( BIDdfPollable ddfPollableValue );
  /**
   * BDdfPollGroup calls this once its last subscribed pollable leaves.
   */
  public void unsubscribe( BIDdfPollable ddfPollableValue );

  public static final Type TYPE = Sys.loadType(BIDdfPollScheduler.class);
}
