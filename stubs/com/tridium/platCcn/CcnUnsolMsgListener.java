// Stand-in for the platform CCN service's listener (com.tridium.platCcn): gets each bus message
// that answers no request of the station.
package com.tridium.platCcn;

public interface CcnUnsolMsgListener
{
  void unsolicitedMessageReceived(CcnUnsolicitedMsg msg);
}
