// Stand-in for the developer driver framework's communicator contract
// (com.tridium.ddf.comm.BIDdfCommunicator): the part of a driver's device or network that sends its
// requests and hands their answers back.
package com.tridium.ddf.comm;

import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.poll.BIDdfPollScheduler;

import javax.baja.log.Log;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDdfCommunicator extends BInterface, IDdfFacetConst
{
  Type TYPE = Sys.loadType(BIDdfCommunicator.class);

  /** Sends the request; its answer, error or timeout comes back through DdfRequestUtil. */
  void communicate(BIDdfRequest ddfRequest);
  com.tridium.ddf.comm.defaultComm.BDdfTransmitter getDdfTransmitter();
  BIDdfPollScheduler getDdfPollScheduler();
  Log getLog();
}
