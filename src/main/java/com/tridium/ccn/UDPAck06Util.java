package com.tridium.ccn;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;

class UDPAck06Util
{
    private static final int ACK_06_DATA_LENGTH = 1;
    private static final int ACK_06_EXT = 0;
    private static final int ACK_06_COMMAND = 6;
    private static final int ACK_06_DATA = 0;

    private static byte[] createUdpPlainAck06Bytes(UDPMessageProcessor ump)
    {

        ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
        byteOutStream.write(ump.iUdpPacketId);  //write original UDP message ID number to the new ACK message
        byteOutStream.write(ump.iSourceAddr);  //write orig source address to the new ACK message
        byteOutStream.write(ump.iSourceBus);  //write orig source bus to the new ACK message
        byteOutStream.write(ump.yourAddressPlease());  //write my (Jace) address
        byteOutStream.write(ump.yourBusPlease());  //write my (Jace) bus
        byteOutStream.write(ACK_06_DATA_LENGTH);  //extra bytes in addition to std message hdr
        byteOutStream.write(ump.iPID);  //write orig PID to the new ACK
        byteOutStream.write(ACK_06_EXT);  //ext=0
        byteOutStream.write(ACK_06_COMMAND);  //command =6
        byteOutStream.write(ACK_06_DATA);  //ack data
        return byteOutStream.toByteArray();
    }

    public static DatagramPacket createUdpPlainAck06Packet(UDPMessageProcessor ump)
    {
        byte[] udpAck06Bytes = createUdpPlainAck06Bytes(ump);

        return new DatagramPacket(udpAck06Bytes,
                udpAck06Bytes.length,
                ump.getPacketAddress(),
                ump.getPacketPort());
    }

}
