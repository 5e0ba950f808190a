/*
 * Answers LonWorks network management requests that arrive on the LonIP link, on behalf of the
 * local device. receiveLonMessage sorts each request by message code into three groups: codes that
 * get a failure response, the query-status code, which is answered with the local node state, and
 * codes that get a bare success response. Each reply goes back through the link layer's
 * sendResponse, paired with the request buffer. Returning false leaves any other code to the
 * caller.
 */
package com.tridium.lonIp;

import com.tridium.lonIp.link.LonIpLinkLayer;
import com.tridium.lonworks.loncomm.NAppBuffer;
import com.tridium.lonworks.netmessages.NetMessages;
import com.tridium.lonworks.netmessages.QueryStatusResponse;

import javax.baja.lonworks.BLocalLonDevice;
import javax.baja.lonworks.BLonNetwork;
import javax.baja.lonworks.LonComm;
import javax.baja.lonworks.LonMessage;
import javax.baja.lonworks.enums.BLonNodeState;

public class NetMangementListener
  implements NetMessages
{

  /**
   * Caches the network's local device once, so every status query reads its node state from that
   * same device object.
   */
  public NetMangementListener(LonIpLinkLayer link, LonComm lonComm, BLonNetwork lonworks)
  {
    this.lonComm = lonComm;
    this.lonworks = lonworks;
    this.link = link;
    local = lonworks.getLocalLonDevice();
  }

  public boolean receiveLonMessage(NAppBuffer ab)
  {
    switch(ab.getMessageCode())
    {
      case 82:
      case 83:
      case 84:
      case 97:
      case 103:
      case 104:
      case 106:
      case 107:
      case 109:
      case 110:
      case 111:
      case 112:
      case 113:
      case 114:
      case 115:
      case 125:
        sendFailedResponse(ab);
        return true;

      case 81:
        respondToQueryStatus(ab);
        return true;

      case 98:
      case 99:
      case 100:
      case 101:
      case 102:
      case 105:
      case 108:
        sendSuccessResponse(ab);
        return true;
    }
    return false;
  }

  private void respondToQueryStatus(NAppBuffer ab)
  {
    QueryStatusResponse rsp = new QueryStatusResponse();
    // The state is read again on each query, so the reply reflects the device's state at that
    // moment.
    rsp.nodeState = getNodeState(local.getDeviceData().getNodeState());
    link.sendResponse(ab, rsp);
  }

  // Maps the local device's node state ordinal to the network node state value.
  private int getNodeState(BLonNodeState nodeState)
  {
    switch(nodeState.getOrdinal())
    {
      case 0:
      case 1:
        return 2;

      case 2:
        return 4;

      case 3:
        return 12;

      case 4:
        return 3;

      case 5:
        return 6;
    }
    // Ordinals outside 0 to 5 fall through to 0.
    return 0;
  }

  // Success response code is the request code minus 64.
  private void sendSuccessResponse(NAppBuffer ab)
  {
    LonMessage rsp = new LonMessage();
    // For example, request code 98 gives response code 34.
    rsp.setMessageCode(ab.getMessageCode() - 64);
    link.sendResponse(ab, rsp);
  }

  // Failure response code is the low five bits of the request code.
  private void sendFailedResponse(NAppBuffer ab)
  {
    LonMessage rsp = new LonMessage();
    // For example, request code 97 gives 97 & 0x1F = 1, where a success response would give 33.
    rsp.setMessageCode(ab.getMessageCode() & 0x1F);
    link.sendResponse(ab, rsp);
  }

  private BLonNetwork lonworks;
  private LonComm lonComm;
  private BLocalLonDevice local;
  private LonIpLinkLayer link;
}
