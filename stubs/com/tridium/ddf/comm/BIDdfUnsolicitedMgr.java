// Stand-in for the developer driver framework's unsolicited manager contract
// (com.tridium.ddf.comm.BIDdfUnsolicitedMgr): takes the frames that answer no request.
package com.tridium.ddf.comm;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDdfUnsolicitedMgr extends BInterface
{
  Type TYPE = Sys.loadType(BIDdfUnsolicitedMgr.class);

  void startUnsolicitedMgr();
  void stopUnsolicitedMgr();
  void enqueueUnsolicitedFrame(IDdfDataFrame unsolicitedFrame);
  void resetStatistics();
}
