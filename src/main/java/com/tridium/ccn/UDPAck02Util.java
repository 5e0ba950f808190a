package com.tridium.ccn;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;

class UDPAck02Util
{
    private static final int ACK_02_DATA_LENGTH = 1;
    private static final int ACK_02_EXT = 0;
    private static final int ACK_02_COMMAND = 2;
    private static final int ACK_02_DATA = 64;
    private static final int ACK_02_LENGTH = 8;

    private static byte[] createUdpAck02Bytes(UDPMessageProcessor ump)
    {

        ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
        byteOutStream.write(ump.iUdpPacketId);  //write original UDP message ID number to the new ACK message
        byteOutStream.write(ump.iSourceAddr);  //write orig source address to the new ACK message
        byteOutStream.write(ump.iSourceBus);  //write orig source bus to the new ACK message
        byteOutStream.write(ump.yourAddressPlease());  //write my (Jace) address
        byteOutStream.write(ump.yourBusPlease());  //write my (Jace) bus
        byteOutStream.write(ACK_02_DATA_LENGTH);  //extra bytes in addition to std message hdr
        byteOutStream.write(ump.iPID);  //write orig PID to the new ACK
        byteOutStream.write(ACK_02_EXT);  //ext=0
        byteOutStream.write(ACK_02_COMMAND);  //command =2
        byteOutStream.write(ACK_02_DATA);  //ack data
        return byteOutStream.toByteArray();
    }

    public static DatagramPacket createUdpAck02Packet(UDPMessageProcessor ump)
    {
        byte[] udpAck02Bytes = createUdpAck02Bytes(ump);

        return new DatagramPacket(udpAck02Bytes,
                udpAck02Bytes.length,
                ump.getPacketAddress(),
                ump.getPacketPort());
    }

}
