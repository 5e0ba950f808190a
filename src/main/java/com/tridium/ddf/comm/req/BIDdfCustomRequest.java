/*
 * Contract for requests that handle their own result. processReceive turns an incoming data frame
 * into a response or throws DdfResponseException. The remaining callbacks receive a response, a
 * late response, an error or a timeout.
 */
package com.tridium.ddf.comm.req;

import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDdfCustomRequest
 * 
 *
 */
public interface BIDdfCustomRequest extends BInterface
{
  public static final Type TYPE = Sys.loadType(BIDdfCustomRequest.class);
  
  /**
   * Throwing DdfResponseException signals that the frame yields no response for this request.
   */
  public BIDdfResponse processReceive(IDdfDataFrame dataFrame) throws DdfResponseException;
  

  public void processResponse(BIDdfResponse response);
  public void processLateResponse(BIDdfResponse response);
  public void processErrorResponse(DdfResponseException ddfException);
  public void processTimeout();

}
