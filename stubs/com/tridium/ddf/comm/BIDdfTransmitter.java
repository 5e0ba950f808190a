// Stand-in for the developer driver framework's transmitter contract
// (com.tridium.ddf.comm.BIDdfTransmitter): sends the bytes of requests on the driver's medium.
package com.tridium.ddf.comm;

import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.comm.req.BIDdfRequest;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDdfTransmitter extends BInterface, IDdfFacetConst
{
  Type TYPE = Sys.loadType(BIDdfTransmitter.class);

  /** Sends the request's bytes, counting the attempt; errors are reported, not thrown. */
  void transmitRequest(BIDdfRequest ddfRequest);
  /** Sends the request's bytes now. */
  void forceTransmit(BIDdfRequest ddfRequest) throws Exception;
  void startTransmitter();
  void stopTransmitter();
  void resetStatistics();
}
