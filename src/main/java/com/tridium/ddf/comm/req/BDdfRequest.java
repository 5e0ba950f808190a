package com.tridium.ddf.comm.req;

import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfRequest
 *
 */
public abstract class BDdfRequest 
  extends BComponent
  implements BIDdfRequest
{

  /**
   * Leaves the response timeout at -1 seconds and the retry count at -1, both meaning the
   * configured default, and the device id at a fresh BDdfIdParams.
   */
  public BDdfRequest()
  {
  }
  
  /**
   * Passing USE_DEFAULT_RESPONSE_TIMEOUT seconds or USE_DEFAULT_RETRY_COUNT keeps the configured
   * default.
   */
  public BDdfRequest(BRelTime responseTimeout, int maxRetryCount)
  {
    setResponseTimeout(responseTimeout);
    setRemainingRetryCount(maxRetryCount);
  }
  
  public BDdfRequest(BRelTime responseTimeout, int maxRetryCount,
                     BDdfIdParams deviceId)
  {
    setResponseTimeout(responseTimeout);
    setRemainingRetryCount(maxRetryCount);
    // Stores a copy, so the caller's id and this request don't share state; deviceId must not be
    // null.
    setDeviceId((BDdfIdParams)deviceId.newCopy());
  }
  
  public BDdfRequest(BDdfIdParams deviceId)
  {
    super();
    // Timeout and retry count stay at their -1 defaults with this constructor.
    setDeviceId((BDdfIdParams)deviceId.newCopy());
  }

  ///////////////////////////////////////////////////////////////////
  // BDdfRequest
  ///////////////////////////////////////////////////////////////////
  public BRelTime getResponseTimeout() { return (BRelTime)get(responseTimeout); }
  
  /** Set the value of the 'responseTimeout' property. */
  public void setResponseTimeout(BRelTime v) { set(responseTimeout, v, null); }

  /**
   * Slot for the 'responseTimeout' property.
   * @see #getResponseTimeout
   * @see #setResponseTimeout
   */
  public static final Property responseTimeout = newProperty(0, BRelTime.makeSeconds(USE_DEFAULT_RESPONSE_TIMEOUT), null);

  
  /**
   * Starts at the constructor's max retry count, or at -1, meaning use the default.
   */
  public int getRemainingRetryCount() { return getInt(remainingRetryCount); }
  
  /** Set the value of the 'remainingRetryCount' property. */
  public void setRemainingRetryCount(int v) { setInt(remainingRetryCount, v, null); }

  /**
   * Slot for the 'remainingRetryCount' property.
   * @see #getRemainingRetryCount
   * @see #setRemainingRetryCount
   */
  public static final Property remainingRetryCount = newProperty(0, USE_DEFAULT_RETRY_COUNT, null);

  public BDdfIdParams getDeviceId() { return (BDdfIdParams)get(deviceId); }

  /**
   * Set the value of the 'deviceId' property.
   */
  public void setDeviceId(BDdfIdParams v) { set(deviceId, v, null); }
  
  /**
   * Slot for the 'deviceId' property.
   * @see #getDeviceId
   * @see #setDeviceId
   */
  public static final Property deviceId = newProperty(0, new BDdfIdParams(), null);
  
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfRequest.class);
  
  /**
   * Every request gets the same default tag unless a subclass overrides this.
   */
  public BSimple getTag() { return BString.DEFAULT; }

}
