package com.tridium.ccn;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;

import javax.baja.nre.util.ByteArrayUtil;

class UDPTable20Util
{
   /**
    * Builds a mock table 20 block 2 reply. Only the client's CCN address and bus
    * are real values; the remaining bytes are faked.
    */
   
   private static final int MOCK_BLOCK02_DATA_LENGTH = 6; 
   
   private static final int ACK_06_COMMAND = 6;
   
   private static final int MOCK_BLOCK02_DEVICE_TYPE = 3;
   
   private static void createTable20MockBlock02DataBytes(ByteArrayOutputStream byteOutStream, 
                                                          UDPMessageProcessor ump)
   {      
      byteOutStream.write(0); //first byte of the fake header
      byteOutStream.write(32); //2nd byte of the fake header
      byteOutStream.write(2); //fake data length is always just 2
      byteOutStream.write(ump.yourAddressPlease());
      byteOutStream.write(ump.yourBusPlease());
      byteOutStream.write(MOCK_BLOCK02_DEVICE_TYPE); //device type
   }   
   
   /** 
    * Create the bytes for a mock table 20 block 02.
    */
   private static byte[] createTable20MockBlock02Bytes(UDPMessageProcessor ump)
   {
      ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
      byteOutStream.write(ump.iUdpPacketId);
      byteOutStream.write(ump.iSourceAddr);
      byteOutStream.write(ump.iSourceBus);
      byteOutStream.write(ump.yourAddressPlease());
      byteOutStream.write(ump.yourBusPlease());
      byteOutStream.write(ACK_06_COMMAND); //command is always 6 for this reply
      byteOutStream.write(ump.iPID);
      byteOutStream.write(3);
      byteOutStream.write(MOCK_BLOCK02_DATA_LENGTH);
      createTable20MockBlock02DataBytes(byteOutStream, ump);
      return byteOutStream.toByteArray();
   }
   
   public static DatagramPacket createTable20MockBlock02Packet(UDPMessageProcessor ump)
   {
      byte[] udpMockTbl20Block2Bytes = createTable20MockBlock02Bytes(ump);
      ump.debugf("createTable20MockBlock02Packet - packet data = " + 
                              ByteArrayUtil.toHexString(udpMockTbl20Block2Bytes));
      ump.debugf("createTable20MockBlock02Packet - packet to ip addr: " + 
                              ump.getPacketAddress());
      ump.debugf("createTable20MockBlock02Packet - packet to ip port: " + 
                              ump.getPacketPort());      
      return new DatagramPacket(udpMockTbl20Block2Bytes, 
                              udpMockTbl20Block2Bytes.length, ump.getPacketAddress(), ump.getPacketPort());
   }
   
}
