package com.tridium.aapup.messages;

import com.tridium.aapup.AaPupConst;

/**
 * A HELLO is used to poll and test for presence of a unit on a bus.
 *
 */
public class PupHelloMessage extends PupMessage implements AaPupConst
{


    /**
     * Constructor.
     *
     */
    public PupHelloMessage(int targetUnitNumber)
    {
        super(targetUnitNumber);
    }

    void writeBytes(PupOutputStream out)
    {
        // A HELLO is 5 bytes on the wire: the two address bytes, the count, the command and the
        // checksum.
        out.write(5);
        out.write(4);
    }


    PupResponse getResponse(PupReceivedMessage rcvdMsg)
    {
            // Any reply, even a NAK, is parsed as an ack, and a reply is parsed even when none was
            // expected.
            return new PupAckResponse(rcvdMsg);
    }

    public String toString()
    {
        return "PupHelloMessage to " + getUnitNumber();
    }


}
