package com.tridium.ccn;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;

class UDPNack15Util
{
    private static final int NACK_15_DATA_LENGTH = 1;
    private static final int NACK_15_EXT = 0;
    private static final int NACK_15_COMMAND = 0x15;
    private static final int NACK_15_DATA = 1;

    private static byte[] createUnsupportedNack15Bytes(UDPMessageProcessor ump)
    {

        ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
        byteOutStream.write(ump.iUdpPacketId);  //write original UDP message ID number to the new NACK message
        byteOutStream.write(ump.iSourceAddr);  //write orig source address to the new NACK message
        byteOutStream.write(ump.iSourceBus);  //write orig source bus to the new NACK message
        byteOutStream.write(ump.yourAddressPlease());  //write my (Jace) address
        byteOutStream.write(ump.yourBusPlease());  //write my (Jace) bus
        byteOutStream.write(NACK_15_DATA_LENGTH);  //extra bytes in addition to std message hdr
        byteOutStream.write(ump.iPID);  //write orig PID to the new NACK
        byteOutStream.write(NACK_15_EXT);  //ext=0
        byteOutStream.write(NACK_15_COMMAND);  //command =0x15
        byteOutStream.write(NACK_15_DATA);  //reason command not supported =0x01
        return byteOutStream.toByteArray();
    }


    public static DatagramPacket createUnsupportedNack15Packet(UDPMessageProcessor ump)
    {
        byte[] udpNack15Bytes = createUnsupportedNack15Bytes(ump);

        return new DatagramPacket(udpNack15Bytes,
                udpNack15Bytes.length,
                ump.getPacketAddress(),
                ump.getPacketPort());
    }
}
