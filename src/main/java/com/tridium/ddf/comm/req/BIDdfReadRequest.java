/*
 * Read request contract. It covers the read parameters, the readables to notify with readOk or
 * readFail, and four auto-read flags; BDdfReadRequest returns true for each flag.
 */
package com.tridium.ddf.comm.req;

import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDdfReadRequest
 *
 */
public interface BIDdfReadRequest 
  extends BIDdfRequest
{
  public static final Type TYPE = Sys.loadType(BIDdfReadRequest.class);

  public BDdfIdParams getReadParameters(); 
  public void setReadParameters(BDdfIdParams v);
  
  public IDdfReadable[] getReadableSource();
  public void setReadableSource(IDdfReadable[] readables);
  public boolean getAutoReadOk();
  public boolean getAutoReadOkLate();
  public boolean getAutoReadFailOnTimeout();
  public boolean getAutoReadFailOnError();

}
