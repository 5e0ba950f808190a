package com.tridium.ddf.comm.req;

import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.BInterface;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDdfRequest
 *
 */
public interface BIDdfRequest 
  extends BInterface, IDdfFacetConst
{
  /** Use the configured default response timeout. */
  public static final int USE_DEFAULT_RESPONSE_TIMEOUT = -1;
  
  /** Use the configured default retry count. */
  public static final int USE_DEFAULT_RETRY_COUNT = -1;
  public static final Type TYPE = Sys.loadType(BIDdfRequest.class);
  
  public BDdfIdParams getDeviceId();
  public void setDeviceId(BDdfIdParams v);
  
  public BSimple getTag();
  /**
   * These are the bytes sent for this request; BDdfRawTransmitRequest returns the array it holds.
   */
  public byte[] toByteArray();
  
  /**
   * Get the response timeout the profile should use for the response receive timer.
   * @return the response timeout
   */
  public BRelTime getResponseTimeout();
  /**
   * A value of USE_DEFAULT_RESPONSE_TIMEOUT seconds, which is -1, means the configured default
   * timeout.
   */
  public void setResponseTimeout(BRelTime v);
  
  /**
   * Get the remaining count that the profile should use for retries in the request.
   * @return the remaining count
   */
  public int getRemainingRetryCount();
  /**
   * USE_DEFAULT_RETRY_COUNT, which is -1, means the configured default count.
   */
  public void setRemainingRetryCount(int v);
  
  /**
   * Turns a received frame into a response; BDdfRawTransmitRequest expects no reply and always
   * throws.
   */
  public BIDdfResponse processReceive(IDdfDataFrame dataFrame) throws DdfResponseException;
  
}
