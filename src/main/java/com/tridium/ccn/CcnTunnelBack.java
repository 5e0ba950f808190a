package com.tridium.ccn;

import com.tridium.ccn.messages.CcnResponseMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.baja.nre.util.ByteArrayUtil;

/**
 * This CCN tunnelling process queues CCN responses as UDP packets and sends them back to the
 * UDP clients found in the routing table.
 */
class CcnTunnelBack
  extends CcnTunnelProcess
{
  private Vector<DatagramPacket> iPackets; //Queue of packets to send
  private int iNextPacketId = 0;

  private static final int CCN_UDP_SEND_PORT = 50006;

  public CcnTunnelBack(BCcnTunnelHelper lCcnTunnelHelper, CcnUdpRoutingTable lRoutingTable)
  {
    super(lCcnTunnelHelper, lRoutingTable, "CcnTxTnl", CCN_UDP_SEND_PORT, 'B');
    iPackets = new Vector<DatagramPacket>(20);
  }

  private synchronized int getNextUdpPacketId()
  {
    return iNextPacketId++ % 256;
  }


  private byte[] convertCcnToUdp(CcnResponseMessage lRsp, UDPUnsolicitedReceiveProcesser lUrp)
  {
    //Retrieve response data and package up with correct header bytes
    ByteArrayOutputStream byteArrayMaker = new ByteArrayOutputStream();
    byteArrayMaker.write(getNextUdpPacketId());   //Next response id
    byteArrayMaker.write(lUrp.iSourceAddr);
    byteArrayMaker.write(lUrp.iSourceBus);
    byteArrayMaker.write(lUrp.iDestAddr);
    byteArrayMaker.write(lUrp.iDestBus);
    byteArrayMaker.write(lRsp.getBlockLen());
    byteArrayMaker.write(lUrp.iPID);
    byteArrayMaker.write(0x03); //FunctCode fixed at 3
    byteArrayMaker.write(lRsp.getResponseCommand());

    byte[] ccnMsgData = lRsp.getData();
    byteArrayMaker.write(ccnMsgData, 0, ccnMsgData.length);

    return byteArrayMaker.toByteArray();
  }

  public void putQueue(CcnResponseMessage ccnRsp, UDPUnsolicitedReceiveProcesser lUrp)
  {
    //Use UDP routing table to determine ip and port
    int clientAddress  = lUrp.iSourceAddr;
    UDPRoutingTableEntry rte = (UDPRoutingTableEntry)iRoutingTable.get(clientAddress);
    boolean unknownHost = false; //Is the client not in the routing table?
    if (rte != null)
    {
      try
      {
        byte[] packetData = convertCcnToUdp(ccnRsp, lUrp);
        int packetLength = packetData.length;
        DatagramPacket p = new DatagramPacket(packetData, packetLength, rte.getInetAddress(), rte.iUdpPort);
        putQueue(p);
      }
      catch (UnknownHostException uhe)
      {
        unknownHost = true;
      }
    }
    else
    {
      unknownHost = true;
    }

    if (unknownHost)
    {
      debugLn("Unable to route packet back to UDP client. Client address, " + clientAddress + " not in Jace routing table.");
    }
  }

  public synchronized void putQueue(DatagramPacket lPacket)
  {
    iPackets.addElement(lPacket);
    stopResting();
  }

  /**
  * @return the next packet in the queue. A given packet is only returned once (removed from queue).
  * @throws NoNextPacketToSendException if no packets are in iPackets
  */
  private synchronized DatagramPacket getNextPacketToSend()
      throws NoNextPacketToSendException
  {
    DatagramPacket nextPacketToSend = null;
    if (iPackets.size() > 0)
    {
      nextPacketToSend = iPackets.firstElement();
      iPackets.removeElement(nextPacketToSend);
      return nextPacketToSend;
    }
    else
    {
      throw new NoNextPacketToSendException();
    }
  }

  /**
  * Reads acknowledgement 02 from CCN UDP receiver.
  * @return true if successful, false if the receive times out
  *    (the tunnelRxResponseTimeout is specified in the Niagara Station)
  */
  private boolean readAck02()
      throws IOException
  {
    byte[] dataAck02 = new byte[10]; //Expect to receive 10 bytes
    DatagramPacket p = new DatagramPacket(dataAck02, dataAck02.length);
    iSocket.setSoTimeout(iCcnTunnelHelper.getTunnelRxResponseTimeout());
    try
    {
      iSocket.receive(p);
    }
    catch (InterruptedIOException iIOe)
    {
      p = null;
    }

    return (p != null);
  }

  protected String getDebugIntro() { return "IP Tx: "; }

  private void debugTx(DatagramPacket pkt)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(pkt.getData(), 0, pkt.getLength());
    debugLn("" + ByteArrayUtil.toHexString(out.toByteArray()) + " ");
  }

  /**
  *  Sends a UDP packet and checks for acknowledgement
  */
  private void sendUdpPacket(DatagramPacket pkt)
      throws UdpSendFailureException
  {
    try
    {
      for (int i=0; i<iCcnTunnelHelper.getTunnelRxRetryCount()+1; i++)
      {
        debugTx(pkt);
        tunnelLog.trace(System.currentTimeMillis() + "::Sending packet 2 started");
        iSocket.send(pkt);
        tunnelLog.trace(System.currentTimeMillis() + "::Sending packet 2 finished");
        if (readAck02())
        {
          return;
        }
        else
        {
          debugLn("Attempt No " + i + " - Transmission not acknowledged..");
        }
      }
      throw new UdpSendFailureException(pkt, new IOException("Transmission not acknowledged"));
    }
    catch (IOException e)
    {
      throw new UdpSendFailureException(pkt, e);
    }
  }

  protected boolean isDebugOn() { return iCcnTunnelHelper.getTunnelTxDebugOn(); }
  protected boolean isDisplayDots() { return iCcnTunnelHelper.getTunnelTxDisplayDots(); }
  protected void setStatus(String text) { iCcnTunnelHelper.setTunnelTxStatus(text); }

  /**
  * Called repeatedly by CcnTunnelProcess from the CcnTunnelProcess.run method.
  */
  protected void cycle()
  {
    try
    {
      setStatus("Checking for TX packet in Q");
      DatagramPacket nextToSend = getNextPacketToSend();
      setStatus("Sending packet, " + getPacketString(nextToSend));
      sendUdpPacket(nextToSend);
      //Packet must have been sent if sendUdpPacket did not throw an exception
      setStatus("Packet Sent, " + getPacketString(nextToSend));
    }
    catch (NoNextPacketToSendException e)
    {
      setStatus("No TX packets in Q");
      briefRest();
    }
    catch (UdpSendFailureException e)
    {
      //Report on standard out
      setStatus("Tunnel Tx Failure. See station standard out.");
      System.out.println(e);  //Not a debug; this is an important occurrence
      briefRest();
    }
  }

  class NoNextPacketToSendException
    extends Exception
  {
  }

  private static final String getPacketString(DatagramPacket pkt)
  {
    return "packet  DATA='" + ByteArrayUtil.toHexString(pkt.getData()) + "'";
  }

  class UdpSendFailureException
    extends Exception
  {
    private IOException iE;
    private DatagramPacket iP;

    public UdpSendFailureException(DatagramPacket lP, IOException lE)
    {
      iP = lP;
      iE = lE;
    }

    public String toString()
    {
      return "Unable to send " + getPacketString(iP) + " because of " + iE;
    }
  }



}
