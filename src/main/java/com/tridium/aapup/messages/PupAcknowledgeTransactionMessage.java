/*
 * Builds a request that acknowledges a numbered transaction on a target unit, and maps the unit's
 * reply to an acknowledge or error response.
 */
package com.tridium.aapup.messages;

import com.tridium.aapup.AaPupConst;

public class PupAcknowledgeTransactionMessage extends PupMessage implements AaPupConst
{


    /**
     * Constructor.
     *
     * @param targetUnitNumber unit the message is sent to
     * @param transaction transaction to acknowledge
     */
    public PupAcknowledgeTransactionMessage(int targetUnitNumber, int transaction)
    {
        super(targetUnitNumber);
        this.transaction = transaction;
    }

    void writeBytes(PupOutputStream out)
    {
        // Writes the frame length byte 7, then command code 13, then the transaction number
        // through writeInt.
        out.write(7);
        out.write(13);
        out.writeInt(transaction);
    }


    PupResponse getResponse(PupReceivedMessage rcvdMsg)
    {
        // Addressing unit 65535 turns the response flag off in the base class, so no reply is
        // parsed.
        if (!getResponseExpected())
            return null;

        // The byte at index 4 of the received data selects the result: 0x81 gives an acknowledge,
        // while 0x80 and any other value give an error response.
        if (rcvdMsg.getData()[4] == (byte) 0x80)
            return new PupErrorResponse(rcvdMsg);
        else if (rcvdMsg.getData()[4] == (byte) 0x81)
            return new PupAckResponse(rcvdMsg);
        else return new PupErrorResponse(rcvdMsg);
    }

    public String toString()
    {
        return "PupAcknowledgeTransactionMessage " + transaction;
    }

    private int transaction;
}
