/*
 * Polls ndio proxy points at three configurable rates by handing each scheduled item to its
 * extension's own read. The base poll scheduler chooses when to call doPoll.
 */
package com.tridium.ndio;

import com.tridium.ndio.point.BNdioProxyExt;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.log.Log;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNdioPollScheduler
  extends
    BPollScheduler
{
///////////////////////////////////////////////////////////////
// Properties
///////////////////////////////////////////////////////////////

  public static final Log log = Log.getLog("ndio");
  
  /**
   * The slow, normal and fast rates default to 30 s, 1 s and 333 ms, show milliseconds in editors,
   * and may not go below 100 ms.
   */
  public static final Property slowRate   = newProperty(0, BRelTime.make(30000L), 
                                              BFacets.make(BFacets.MIN, BRelTime.make(100L), BFacets.SHOW_MILLISECONDS, BBoolean.make(true))); 
  public static final Property normalRate = newProperty(0, BRelTime.make(1000L), 
                                              BFacets.make(BFacets.MIN, BRelTime.make(100L), BFacets.SHOW_MILLISECONDS, BBoolean.make(true))); 
  public static final Property fastRate   = newProperty(0, BRelTime.make(333L),  
                                              BFacets.make(BFacets.MIN, BRelTime.make(100L), BFacets.SHOW_MILLISECONDS, BBoolean.make(true))); 

///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNdioPollScheduler.class);

///////////////////////////////////////////////////////////////
// Polling 
///////////////////////////////////////////////////////////////

  public void doPoll(BIPollable p) throws Exception
  {
    // Each pollable registered here must be a BNdioProxyExt, or the cast throws; any exception
    // thrown by read() goes back to the base scheduler.
    BNdioProxyExt ext = (BNdioProxyExt)p;
    ext.read();
  }
}
