/*
 * Ping request contract. It exposes read-parameter accessors, which BDdfPingRequest maps onto its
 * ping parameters, together with four auto-ping flags and the array of pingables to notify.
 */
package com.tridium.ddf.comm.req;

import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDdfPingRequest
 *
 */
public interface BIDdfPingRequest 
  extends BIDdfRequest
{
  public static final Type TYPE = Sys.loadType(BIDdfPingRequest.class);

  public BDdfIdParams getReadParameters(); 
  public void setReadParameters(BDdfIdParams v);
  
  public boolean getAutoPingOk();
  public boolean getAutoPingOkLate();
  public boolean getAutoPingFailOnTimeout();
  public boolean getAutoPingFailOnError();
  
  public IDdfPingable[] getPingableSource();
  public void setPingableSource(IDdfPingable[] pingables);

}
