/*
 * Discovery request contract. It adds discovery parameters and the discoverer reference to the
 * base request, and BDdfDiscoveryRequest implements it.
 */
package com.tridium.ddf.comm.req;

import com.tridium.ddf.discover.IDdfDiscoverer;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDdfDiscoverRequest
 *
 */
public interface BIDdfDiscoverRequest 
  extends BIDdfRequest
{
  public static final Type TYPE = Sys.loadType(BIDdfDiscoverRequest.class);
  
  public BDdfIdParams getDiscoverParameters(); 
  public void setDiscoverParameters(BDdfIdParams v);
  
  public void setDiscoverer(IDdfDiscoverer discoverer);
  public IDdfDiscoverer getDiscoverer();

}
