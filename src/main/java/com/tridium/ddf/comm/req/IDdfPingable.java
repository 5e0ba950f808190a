package com.tridium.ddf.comm.req;

import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.identify.BDdfIdParams;

/**
 * Implemented by objects told a ping's result; BDdfPingRequest registers the device when built
 * from one.
 */
public interface IDdfPingable
  extends IDdfFacetConst
{
  public BDdfIdParams getDeviceId();
  public void setDeviceId(BDdfIdParams v);

  /**
   * If the type of request is a ping, then this method will get called
   * if the request is fulfilled
   */
  public void pingOk();
  
  /**
   * If the type of request is a ping, then this method will get called
   * if the request is not fulfilled because the response timed out
   * or the process method returned an exception
   */
  public void pingFail(String msg);

}
