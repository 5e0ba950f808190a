package com.tridium.ccn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.SocketException;

import javax.baja.nre.util.ByteArrayUtil;

/**
 * Receives unsolicited CCN/UDP:IP packets from UDP clients. Debug functionality for incoming
 * CCN/UDP:IP packets exists within this class.
 */
class CcnTunnelUp
  extends CcnTunnelProcess
{
  public static final int CCN_UDP_UNSOLICITED_RX_PORT = 50005;

  private CcnTunnelBack iCcnTunnelBack;

  public CcnTunnelUp(BCcnTunnelHelper lCcnTunnelHelper,
                     CcnTunnelBack lCcnTunnelBack,
                     CcnUdpRoutingTable lRoutingTable)
  {
    super(lCcnTunnelHelper, lRoutingTable, "CcnRxTnl", CCN_UDP_UNSOLICITED_RX_PORT, 'U');
    iCcnTunnelBack = lCcnTunnelBack;
  }

  protected String getDebugIntro() { return "IP Rx: "; }

  protected boolean isDebugOn() { return iCcnTunnelHelper.getTunnelRxDebugOn(); }
  protected boolean isDisplayDots() { return iCcnTunnelHelper.getTunnelRxDisplayDots(); }
  protected void setStatus(String text) { iCcnTunnelHelper.setTunnelRxStatus(text); }

  /**
   * Called repeatedly by CcnTunnelProcess from the CcnTunnelProcess.run method.
   */
  protected void cycle()
  {
    receiveIncomingUdp();
  }

  private void debugRx(DatagramPacket rxP)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(rxP.getData(), 0, rxP.getLength());
    debugLn("" + ByteArrayUtil.toHexString(out.toByteArray()) + " ");
  }

  /**
  * Receives one CCN UDP packet and hands it off for processing.
  */
  private void receiveIncomingUdp()
  {
    try
    {
     DatagramPacket packet = new DatagramPacket(new byte[256], 256);
     setStatus("Waiting to receive next UDP/IP transmission.");
     iSocket.setSoTimeout(iCcnTunnelHelper.getTunnelRxResponseTimeout());
     iSocket.receive(packet);
     if (packet.getLength() > 0)
     {
       setStatus("Received " + packet.getLength() + " bytes of data over IP.");
       processTunnelRx(packet);
     }
    }
    catch (ClientSameAddressAsJaceException e)
    {
      debugLn("" + e);
    }
    catch (ClientNotInRoutingTableException e)
    {
      debugLn("" + e);  //Really nothing to do - ignore this packet
    }
    catch (UDPRoutingTableEntry rte)
    {
      //Put in routing table from caught exception!
      iRoutingTable.giveEntry(rte);
    }
    catch (InterruptedIOException e)
    {
      setStatus("Receive timeout.");  //Probably a timeout; ignore and move on
    }
    catch (SocketException e)
    {
      setStatus("Received SocketException " + e);
      briefRest();
    }
    catch (IOException e)
    {
      debugLn("Received IOException " + e);
      setStatus("IOException.");
      briefRest();
    }
  }

  private void processTunnelRx(DatagramPacket packet)
  {
    debugRx(packet);
    //Hand this UDP packet off for processing.
    new UDPUnsolicitedReceiveProcesser(packet, iSocket, iCcnTunnelHelper,
        iCcnTunnelHelper.ccnNetwork.getElemAddress(),
        iCcnTunnelHelper.ccnNetwork.getBusAddress(),
        isDebugOn());


  }

}
