/*
 * Polls oBIX components for the driver's poll scheduler by handing each pollable it is given to
 * that object's own poll method.
 */
package com.tridium.obix.driver.util;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BObixPollScheduler
    extends BPollScheduler
{

////////////////////////////////////////////////////////////////
// Polling
////////////////////////////////////////////////////////////////

  public void doPoll(BIPollable pollable)
  {
    // The cast requires every pollable passed in to implement BIObixPollable; any other pollable
    // throws a ClassCastException here.
    BIObixPollable op = (BIObixPollable)pollable;
    op.poll();
  }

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

    public static final Type TYPE = Sys.loadType(BObixPollScheduler.class);


}
