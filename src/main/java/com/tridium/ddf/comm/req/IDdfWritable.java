/*
 * Point that a write request writes for. BDdfWriteRequest reads the write value and the radix,
 * range, trueText and falseText facets from the first writable to build a raw number.
 */
package com.tridium.ddf.comm.req;

import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BFacets;

public interface IDdfWritable extends IDdfFacetConst
{
  public BFacets getFacets();
  public BStatusValue getWriteValue();
  public BDdfIdParams getPointId();
  public BDdfIdParams getWriteParameters();

  public void writeOk(BStatusValue responseValue);
  public void writeFail(String msg);
}
