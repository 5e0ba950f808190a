/*
 * Write request contract. It covers the write parameters, the writables to notify, four auto-write
 * flags and isGroupable. In BDdfWriteRequest, isGroupable is true when the write parameters have
 * any properties.
 */
package com.tridium.ddf.comm.req;

import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDdfWriteRequest
 *
 */
public interface BIDdfWriteRequest 
  extends BIDdfRequest
{
  public static final Type TYPE = Sys.loadType(BIDdfWriteRequest.class);
  
  public boolean isGroupable();
  public BDdfIdParams getWriteParameters(); 
  public void setWriteParameters(BDdfIdParams v);
  
  public IDdfWritable[] getWritableSource();
  public void setWritableSource(IDdfWritable[] writables);
  public boolean getAutoWriteOk();
  public boolean getAutoWriteOkLate();
  public boolean getAutoWriteFailOnTimeout();
  public boolean getAutoWriteFailOnError();

}
