// Stand-in for the developer driver toolkit's link layer (com.tridium.ndriver.comm): the part of a
// driver's comm that moves frames over its medium; received frames go to NComm.receiveMessage.
package com.tridium.ndriver.comm;

import javax.baja.spy.SpyWriter;

import com.tridium.ndriver.datatypes.BCommConfig;

public interface ILinkLayer
{
  void start() throws Exception;

  void stop();

  void verifySettings(BCommConfig cfg) throws Exception;

  void sendMessage(LinkMessage msg) throws Exception;

  void spy(SpyWriter out) throws Exception;

  void resetStats();
}
