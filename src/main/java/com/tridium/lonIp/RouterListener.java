/*
 * Answers router configuration requests from the link with a bare success reply whose code is
 * derived from the request code, and declines every other code.
 */
package com.tridium.lonIp;

import com.tridium.lonIp.link.LonIpLinkLayer;
import com.tridium.lonworks.loncomm.NAppBuffer;
import com.tridium.lonworks.netmessages.NetMessages;

import javax.baja.lonworks.BLonNetwork;
import javax.baja.lonworks.LonComm;
import javax.baja.lonworks.LonMessage;

public class RouterListener
  implements NetMessages
{

  public RouterListener(LonIpLinkLayer link, LonComm lonComm, BLonNetwork lonworks)
  {
    this.lonComm = lonComm;
    this.lonworks = lonworks;
    this.link = link;
  }

  public boolean receiveLonMessage(NAppBuffer ab)
  {
    // Code 123 is not listed and falls through to false; a request coded 116, for instance, is
    // answered with code 52.
    switch(ab.getMessageCode())
    {
      case 117:
      case 118:
      case 119:
      case 120:
      case 121:
      case 124:
      case 116:
      case 122:
        sendResponse(ab);
        return true;
    }
    return false;
  }

  // Success response code is the request code minus 64.
  private void sendResponse(NAppBuffer ab)
  {
    LonMessage rsp = new LonMessage();
    rsp.setMessageCode(ab.getMessageCode() - 64);
    link.sendResponse(ab, rsp);
  }

  private BLonNetwork lonworks;
  private LonComm lonComm;
  private LonIpLinkLayer link;
}
