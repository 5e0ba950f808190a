/*
 * Parses the fixed CCN header carried in a received UDP datagram, where byte 0 is a UDP packet ID
 * followed by destination address and bus, source address and bus, data length, PID, ext and
 * command. Each constructor rejects packets too short to hold that header, then reads every field
 * once into protected fields that subclasses and the ACK/NACK packet builders in this package read
 * when forming replies. It can also return the CCN message without the packet ID byte, with its
 * source address and bus replaced by the configured local ones. Replies leave through a socket or
 * a tunnel-back object, depending on which constructor was used.
 */
package com.tridium.ccn;

import com.tridium.ccn.exceptions.CcnRuntimeException;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.baja.log.Log;
import javax.baja.sys.Clock;

class UDPMessageProcessor
{

    protected DatagramPacket iPacket;
    protected DatagramSocket iSocket;
    protected CcnTunnelBack iTunnelBack; //for ACKs

    protected BCcnTunnelHelper iTunnelHelper;          //for getting iLon data or getting CCN service

    /*CCN Msg Header Fields*/
    protected int iUdpPacketId;
    protected int iDestAddr;
    protected int iDestBus;
    protected int iSourceAddr;
    protected int iSourceBus;
    protected int iMsgDataLen;
    protected int iPID;
    protected int iExt;
    protected int iCmd;

    protected int iMyAddr;  //pass-in in case I want to spoof Jace's CCN address
    protected int iMyBus;  //pass-in in case I want to spoof Jace's CCN bus

    protected boolean iDebug;  //more trace logging when true
    private static final int MIN_PACKET_LENGTH = 9;


    /**
     * Tunnel-back variant: iSocket stays null, so a sendPacket call on this instance fails inside
     * its try block, is caught, and sends nothing.
     */
    public UDPMessageProcessor(DatagramPacket lPacket,
                               CcnTunnelBack lTunnelBack,
                               BCcnTunnelHelper lTunnelHelper,
                               int lMyAddr, int lMyBus,
                               boolean lDebug)
    {
        // Set before anything else so that the debugf calls made during construction already
        // honour the flag.
        iDebug = lDebug;
        debugf("Entered method UDPMessageProcessor <init>");
        iPacket = lPacket;
        // Throws before any field is parsed, so a constructed instance always has all nine header
        // bytes inside the received length.
        checkPacketDataLength();
        iTunnelBack = lTunnelBack;
        iTunnelHelper = lTunnelHelper;
        iSocket = null;
        iMyAddr = lMyAddr;
        iMyBus = lMyBus;
        parsePacketBasics();
    }


    public UDPMessageProcessor(DatagramPacket lPacket,
                               DatagramSocket lSocket,
                               BCcnTunnelHelper lTunnelHelper,
                               int lMyAddr, int lMyBus,
                               boolean lDebug)
    {
        iDebug = lDebug;
        debugf("Entered method UDPMessageProcessor <init>");
        iPacket = lPacket;
        checkPacketDataLength();
        iTunnelBack = null;
        iTunnelHelper = lTunnelHelper;
        iSocket = lSocket;
        iMyAddr = lMyAddr;
        iMyBus = lMyBus;
        parsePacketBasics();
    }

    /**
     * Cached lazily; the builders call getPacketAddress and getPacketPort to address replies back
     * to the sender.
     */
    private InetAddress iPacketAddress;
    public InetAddress getPacketAddress()
    {
        if (iPacketAddress==null)
        {
            iPacketAddress = iPacket.getAddress();
        }

        return iPacketAddress;
    }

    /**
     * A value of -1 marks the port as not yet read, because any real port is zero or greater.
     */
    private int iPacketPort = -1;
    public int getPacketPort()
    {
        if (iPacketPort < 0)
        {
            iPacketPort = iPacket.getPort();
        }
        return iPacketPort;
    }


    protected String getUdpIdSummary()
    {
        String s = "";
        s += "*** UDP FROM: " + getPacketAddress() + "\n]";
        s += "    PORT: " + getPacketPort() + "\n";
        return s;
    }

    protected String getCcnMsgSummary()
    {
        String s = "";
        s += "*** CCN SRC ADDR: " + iSourceAddr + "\n";
        s += "            BUS : " + iSourceBus + "\n";
        s += "        MSG CMD : " + iCmd + "\n";
        return s;
    }

    /**
     * Copies the packet length minus one bytes, starting at index 1, which drops the UDP packet
     * ID; for example, a 12-byte packet yields 11 bytes whose index 0 is the destination address.
     */
    private byte[] getCcnMessageBytes()
    {
        int totalCcnMessageLength = iPacket.getLength() - 1;
        byte[] udpBytes = iPacket.getData();
        byte[] ccnMessageBytes = new byte[totalCcnMessageLength];
        int i=0;
        int j=1;//remember to tap out the 0 index; 1st byte of UDP message payload is the UDP packet ID.

        while (i<totalCcnMessageLength)
        {
            ccnMessageBytes[i]=udpBytes[j];
            i++;
            j++;
        }
        return ccnMessageBytes;
    }


    /**
     * Once the ID byte is gone, index 2 is the source address and index 3 the source bus; the byte
     * cast keeps only the low 8 bits, so 300 would be written as 44.
     */
    protected byte[] getCcnMessageBytesForCcnTransmission()
    {
        byte[] ccnMessageBytes = getCcnMessageBytes();
        ccnMessageBytes[2] = (byte)iMyAddr;  //Spoof source address as Jace address
        ccnMessageBytes[3] = (byte)iMyBus;   //Spoof source bus as Jace bus
        return ccnMessageBytes;
    }

    protected String getIdSummary()
    {
        return getUdpIdSummary() + getCcnMsgSummary();
    }

    private void checkPacketDataLength()
    {
        // Nine bytes is exactly what parsePacketBasics reads: the packet ID plus the eight CCN
        // header fields.
        if (iPacket.getLength() < MIN_PACKET_LENGTH)
        {
            throw new CcnRuntimeException(6488178,
                                          "!!CcnTunnel received UDP/IP message that is too short to possibly be a valid tunnel message.");
        }
    }

    public int yourAddressPlease()
    {
        return iMyAddr;
    }

    public int yourBusPlease()
    {
        return iMyBus;
    }


    /**
     * Each line is prefixed with the runtime class name and suffixed with Clock.ticks(), so traces
     * from subclasses can be told apart and ordered.
     */
    public void debugf(String s)
    {
        if (iDebug)
        {
            String clazz = getClass().getName();
            tunnelLog.trace(clazz + " : " + s + " : [" + Clock.ticks() + "]");
        }

    }

    /**
     * Any send failure is swallowed, and it is visible only when debug is on.
     */
    public void sendPacket(DatagramPacket p)
    {
        debugf("Entered method sendPacket");
        try
        {
            iSocket.send(p);
        }
        catch (Exception e)
        {
            debugf("Unable to send UDP packet because: " + e);
        }
    }


    /**
     * Reads from index 0 of the backing array in wire order; each read() returns an unsigned value
     * from 0 to 255, so the reply builders can write the fields straight back as bytes.
     */
    private void parsePacketBasics()
    {
        ByteArrayInputStream dataInStream = new ByteArrayInputStream( iPacket.getData() );

        iUdpPacketId = dataInStream.read();
        debugf("parsePacketBasics : iUdpPacketId = " + iUdpPacketId);

        iDestAddr = dataInStream.read();
        debugf("parsePacketBasics : iDestAddr = " + iDestAddr);

        iDestBus = dataInStream.read();
        debugf("parsePacketBasics : iDestBus = " + iDestBus);

        iSourceAddr = dataInStream.read();
        debugf("parsePacketBasics : iSourceAddr = " + iSourceAddr);

        iSourceBus = dataInStream.read();
        debugf("parsePacketBasics : iSourceBus = " + iSourceBus);

        iMsgDataLen = dataInStream.read();
        debugf("parsePacketBasics : iMsgDataLen = " + iMsgDataLen);

        iPID = dataInStream.read();
        debugf("parsePacketBasics : iPID = " + iPID);

        iExt = dataInStream.read();
        debugf("parsePacketBasics : iExt = " + iExt);

        iCmd = dataInStream.read();
        debugf("parsePacketBasics : iCmd = " + iCmd);
    }

    Log tunnelLog = Log.getLog("CCNTunnelLog");
}
