package com.tridium.ddf.comm.req;

import com.tridium.ddf.IDdfFacetConst;

import javax.baja.status.BStatusValue;

/**
 * Implemented by objects told a read's result; BDdfReadRequest registers the proxy extension when
 * built from one.
 */
public interface IDdfReadable
  extends IDdfFacetConst
{
  /**
   * If the type of request is a read, then this method will get called
   * if the request is fulfilled
   */
  public void readOk(BStatusValue responseValue);
  
  /**
   * If the type of request is a read, then this method will get called
   * if the request is not fulfilled because the response timed out
   * or the process method returned an exception
   */
  public void readFail(String msg);

}
