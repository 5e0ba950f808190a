// Stand-in for the developer driver framework's transaction manager contract
// (com.tridium.ddf.comm.BIDdfTransactionMgr): matches the received frames to the requests sent.
package com.tridium.ddf.comm;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDdfTransactionMgr extends BInterface
{
  Type TYPE = Sys.loadType(BIDdfTransactionMgr.class);

  void startTransactionMgr();
  void stopTransactionMgr();
}
