/*
 * Classifies one unsolicited UDP packet by its destination address, bus and command, then answers
 * it or routes it to CCN, all from inside the constructor. getMessageType sets messageType and the
 * flag fields, and processReceive and furtherProcessReceive read those flags to choose the
 * replies: an 02 before routing to CCN, a mocked table 20 block 2 for an unconfigured address, and
 * a plain 06 after local-address handling. Header fields such as iDestAddr, iCmd and iPacket come
 * from the superclass, so processReceive runs only after super. Routing table writes and rejected
 * senders leave as thrown exceptions to whoever constructs the object.
 */
package com.tridium.ccn;

import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

class UDPUnsolicitedReceiveProcesser extends UDPMessageProcessor
{
   /**
    * Stays 0 when no branch of getMessageType matches.
    */
   private int messageType;
   
   /** determines whether the incoming receive packet should be processed or ignored */
   private boolean processMsg = false;
   
   /** a flag indicating whether "plain" 06 response should be sent back. */
   private boolean respondPlain06 = false;
   
   /** a flag indicating whether a special 02 response should be sent back to this TCP/IP
    * "client". It is set for messages that are routed to CCN.
    */
   private boolean respond02 = false; 
   
   private boolean passThru = false; 
   
   /**
    * Read only after processMsg is true; when false, a NACK 15 is sent instead of further
    * processing.
    */
   private boolean messageSupported = false; 
   
   /**
    * Internal type codes compared only inside this class; they are never read from or written to
    * the packet.
    */
   private static final int ALARM_MESSAGE = 1000000;   
   private static final int LOCAL_DEFAULT_ADDRESS_MESSAGE = 1000001;
   private static final int LOCAL_ADDRESS_MESSAGE = 1000002;
   private static final int CCN_MESSAGE = 1000003;
   private static final int BROADCAST = 1000004;
   private static final int MULTICAST = 1000005;
   
   /**
    * Answers a table read sent to bus 0, address 0 with a faked table 20 block 2 that carries this
    * station's own address and bus.
    */
   private void sendMockTable20Block02()
   {
      DatagramPacket rsp = UDPTable20Util.createTable20MockBlock02Packet(this);
      sendPacket(rsp);            
   }   
   
   private void ifNecessaryThenSendAck02()
   {
      debugf("ifNecessaryThenSendAck02 - entered method - respond02=" + respond02);
      if (respond02)
      {
         sendPacket(UDPAck02Util.createUdpAck02Packet(this));
      }
   }
   
   /**
    * Called from a finally block, so local-address messages get the 06 even when their handling
    * throws.
    */
   private void ifNecessaryThenSendPlainAck06()
   {
      debugf("ifNecessaryThenSendPlainAck06 - entered method - respondPlain06=" + respondPlain06);
      if (respondPlain06)
      {
         sendPacket(UDPAck06Util.createUdpPlainAck06Packet(this));
      }      
   }
   
   private void sendUnsupportedNack15()
   {
      debugf("entered method sendUnsupportedNack15");
      sendPacket(UDPNack15Util.createUnsupportedNack15Packet(this));
   }
   
   /**
    * Nothing is sent while processMsg is false, which holds for broadcast, multicast, alarm and
    * command 2 packets, for unconfigured-address packets other than a read, and for rejected
    * routing table writes.
    */
   private void processReceive()
   {
      debugf("Entered method processReceive");
      getMessageType();
      if (processMsg)
      {
         if (messageSupported)
         {
            debugf("processReceive - message is supported");
            furtherProcessReceive();            
         }
         else
         {
            debugf("Received unsupported message via UDP/IP. Summary of Message ID " +
                     "follows.\n" + getIdSummary());
            sendUnsupportedNack15();
         }
      }
   }
   
   private void processLocalAddressMessage()
   {
      switch (iCmd)
      {
         case 11: //table read
            debugf("processLocalAddressMessage - they want to read a table block");
            break;
         case 12: //table write
         {
            // A routing table write always ends in a throw: a sender with this station's element
            // address is rejected, otherwise a UDPRoutingTableEntry built from this packet is
            // thrown for the caller to handle.
            if (isWriteToRoutingTable())
            {
               if (iTunnelHelper.ccnNetwork.getElemAddress() == iSourceAddr)
                  throw new ClientSameAddressAsJaceException(iSourceAddr);            
               throw new UDPRoutingTableEntry(this);
            }
            else
            {
               debugf("processLocalAddressMessage - they want to write to one of my " +
                        "table's blocks, but not the routing table!");  
               // Decodes the received payload, from the packet's offset for its length, as text
               // for the debug log only.
               StringWriter debugStringWriter = new StringWriter();            
               debugStringWriter.write(new String(iPacket.getData(), iPacket.getOffset(), 
                        iPacket.getLength()));
               debugf("this is what they told me: " + debugStringWriter.toString());
            }
            break;         
         }
         default:
            debugf("processLocalAddressMessage - they issued command " + iCmd + ", but " +
                     "I don't know what that means!");               
      }
   }
   
   /**
    * The buffer must hold at least 20 bytes, or the String constructor throws
    * IndexOutOfBoundsException; the read starts at index 12 of the backing array, whatever the
    * packet's offset.
    */
   private boolean isWriteToRoutingTable()
   {      
      //iPacket.getData()[12] is the first character of table name and iPacket.getData()[19]
      //is the last
      return (new String(iPacket.getData(), 12, 8).equals("ROUTETAB"));      
   }
       
   private void furtherProcessReceive()
   {
      debugf("Entered method furtherProcessReceive.");
      // The 02 goes out before the switch, so it precedes routing; the 06 in finally follows every
      // branch, thrown exceptions included.
      ifNecessaryThenSendAck02();      
      try
      {
         switch (messageType)
         {
            case LOCAL_DEFAULT_ADDRESS_MESSAGE:
               debugf("furtherProcessReceive - received message type " +
                        "LOCAL_DEFAULT_ADDRESS_MESSAGE");
               sendMockTable20Block02();
               break;         
            case LOCAL_ADDRESS_MESSAGE:
               debugf("furtherProcessReceive - they want to talk to me!");   
               processLocalAddressMessage();
               break;         
            case CCN_MESSAGE:      
               debugf("Routing UPD message to CCN");         
               this.routeUdpToCcn();
               break;
            default:
               debugf("Server confused and unable to make any sense of the following " +
                        "message:\n" + getIdSummary());
         }      
      }
      finally
      {
         ifNecessaryThenSendPlainAck06();
      }      
   }
   
   /**
    * Both constructors process the packet at once and differ only in passing a CcnTunnelBack or a
    * DatagramSocket to the superclass.
    */
   public UDPUnsolicitedReceiveProcesser(DatagramPacket lPacket, CcnTunnelBack lTunnelBack, 
                  BCcnTunnelHelper lTunnelHelper, int lMyAddr, int lMyBus, boolean lDebug)
   {
      super(lPacket, lTunnelBack, lTunnelHelper, lMyAddr, lMyBus, lDebug);

      processReceive();      
   }
   
   public UDPUnsolicitedReceiveProcesser(DatagramPacket lPacket, DatagramSocket lSocket, 
                  BCcnTunnelHelper lTunnelHelper, int lMyAddr, int lMyBus, boolean lDebug)
   {
      super(lPacket, lSocket, lTunnelHelper, lMyAddr, lMyBus, lDebug);

      processReceive();      
   }
   
   /** extracts the message type from the data packet */
   private void getMessageType()
   {
      // Group addresses are checked first: destination 0xf5 on bus 0xf5 is a broadcast, 0xf5 on
      // bus 1 a multicast, and neither is processed.
      if ((iDestAddr >= 0xf1) && (iDestAddr <= 0xfe))
      {
         if (iDestBus == iDestAddr)
         {
            messageType = BROADCAST;            
         }
         else
         {
            //multicast
            messageType = MULTICAST;
         }         
      }
      else if ((iDestAddr == 0xff) && (iDestBus == 0))
      {  //alarm message
         messageType = ALARM_MESSAGE;
         passThru = true;         
         respondPlain06 = true;
      }
      else if ((iDestBus == 0) && (iDestAddr == 0))
      {  //CCN address has not been configured
         if (iCmd == 11)
         {
            //read table
            messageType = LOCAL_DEFAULT_ADDRESS_MESSAGE;
            processMsg = true;
            messageSupported = true;
         }
      }
      else if ((iDestBus == iMyBus) && (iDestAddr == iMyAddr))
      {
         // Routing table writes are only processed when they come from a
         // station device type (2).
         messageType = LOCAL_ADDRESS_MESSAGE;           
         // The 06 flag is set whether or not a routing table write is accepted.
         if (    isWriteToRoutingTable() 
                  && 
                  (UDPRoutingTableEntry.getDeviceType(iPacket.getData()) 
                     != 
                     2))
         {
            processMsg = false;
         }
         else
         {
            processMsg = true;
         }
         respondPlain06 = true;
         messageSupported = true;
      }      
      else if (iCmd != 2) 
      //If we get to here, then we know that packet is not a broadcast, multicast,
      //local default address, or local address packet. We will let the target device
      //validate it, but the source MUST BE IN THE ROUTING TABLE.
      {                  
         // Reaching here means another device is addressed with a command other than 2; a source
         // missing from the routing table aborts the constructor before any reply.
         if (iTunnelHelper.getRoutingTable().get(iSourceAddr) == null)
         {
            throw new ClientNotInRoutingTableException(iSourceAddr);            
         }
         messageType = CCN_MESSAGE;  
         respond02 = true;
         processMsg = true;
         messageSupported = true;       
      }      
   }
   
   private void routeUdpToCcn()
   {
      // Hands this processor, with the helper's CcnTunnelBack, to the helper's CCN async request
      // object.
      iTunnelHelper.getCcnAsyncReq().submitRequest(
            new TunnelUdp2CcnRequest(this, iTunnelHelper.getCcnTunnelBack()));
      
   }
}
