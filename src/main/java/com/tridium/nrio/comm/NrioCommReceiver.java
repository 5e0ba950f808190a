package com.tridium.nrio.comm;

import com.tridium.basicdriver.comm.CommReceiver;
import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;
import com.tridium.nrio.messages.NrioMessageConst;
import com.tridium.nrio.messages.NrioReceivedMessage;

import javax.baja.nre.util.ByteBuffer;

/**
 * Frames bytes from the input stream into NrioReceivedMessage packets using a small state machine:
 * start byte, length, transaction id, then data.
 */
public class NrioCommReceiver extends CommReceiver
  implements NrioMessageConst
{
    /**
     * Initialize the receiver state.
     */
    public void initReceiveState(Message msg)
    {
        //intialize the receive vars
        rcvBuffer.reset();
        // Any partial packet is discarded so the next read starts at a start byte.
        state = WAIT_FOR_SOH;
    }

    /**
     * Receive input from the stream.
     */
    protected ReceivedMessage receive()
            throws Exception
    {
        boolean done = false;
        int charIn;
        boolean newChar;

        //intialize the receive vars
        state = WAIT_FOR_SOH;

        //keep reading until we get a complete packet
        while (!done)
        {
            //get a char from the input stream
            charIn = getInputStream().read();
            // read() returns -1 at end of stream; that case is skipped and the loop keeps polling.
            newChar = charIn != -1;
            // Masks to an unsigned byte value 0..255.
            charIn &= 0xff;

            //if we got a new character read it
            if (newChar)
            {
                switch (state)
                {
                    case WAIT_FOR_SOH:
                        // 0x02 marks the start of a packet
                        if (charIn == 2)
                        {
                            // A start byte restarts the buffer, so bytes seen before it are
                            // dropped.
                            rcvBuffer.reset();
                            rcvBuffer.write((byte) charIn);
                            state = READ_LENGTH;
                        }
                        break;
                    case READ_LENGTH:
                        // Length is one unsigned byte, so at most 255 bytes follow it.
                        length = charIn;
                        rcvBuffer.write((byte) charIn);
                        state = READ_XID;
                        break;
                    case READ_XID:
                        rcvBuffer.write((byte) charIn);
                        // After the decrement, length counts only the data bytes still to read;
                        // e.g. a length byte of 5 leaves 4 data bytes.
                        transactionId = charIn;
                        // length counts the transaction id, but we don't want to, so subtract 1
                        length--;
                        state = READ_DATA;
                        break;
                    case READ_DATA:
                        rcvBuffer.write((byte) charIn);
                        // With a length byte of 0 or 1 the first data byte ends the packet, so at
                        // least one data byte is always read.
                        if (--length <= 0)
                        {
                            done = true;
                        }
                        break;
                }
            }
        }

        // Every received message gets tag -1; no transaction matching is done here.
        Integer tag = new Integer(-1);
        // The same message object is reused for every packet after the first, so callers holding
        // an earlier result see it overwritten.
        if (msg == null)
        {
            msg = new NrioReceivedMessage(rcvBuffer.getBytes(), rcvBuffer.getLength(), tag);
        }
        else
        {
            // Carries the full frame, including the start, length and transaction id bytes.
            msg.setBytes(rcvBuffer.getBytes());
            msg.setLength(rcvBuffer.getLength());
            msg.setTag(tag);
        }

        // reset to waitForSoh for the next message
        state = WAIT_FOR_SOH;

        return msg;
    }

///////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////
    private int     transactionId       = 0;        // byte
    private int     state               = IDLE;
    private int     length              = 0;
    private ByteBuffer   rcvBuffer           = new ByteBuffer();
    /**
     * Created on the first receive and reused afterwards.
     */
    private NrioReceivedMessage msg                 = null;

///////////////////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////////////////
    private static final int IDLE            = 0;
    private static final int WAIT_FOR_SOH    = 1;
    private static final int READ_LENGTH     = 2;
    private static final int READ_XID        = 3;
    private static final int READ_DATA       = 4;

}
