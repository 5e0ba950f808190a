package com.tridium.aapup.messages;

import com.tridium.aapup.AaPupConst;
import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;

import java.io.IOException;
import java.io.OutputStream;

import javax.baja.nre.util.ByteArrayUtil;

/**
 * A PUP Message, either outgoing to the controller or for parsing
 * an incoming message from the controller.
 *
  */
public abstract class PupMessage extends Message implements AaPupConst
{

    public PupMessage(int unitNumber) 
    {
        setAddress(unitNumber);
        // 65535 is the broadcast address; no reply is awaited.
        if (unitNumber == 65535)
        {
            // Do not expect broadcasts to respond
            setResponseExpected(false);
        }
    }

    /**
     * Special constructor which lets the caller alter the destination address
     * of a given message with the protocol rollover address
     */
    public PupMessage(int unitNumber, boolean alterAddress)
    {
        // alterAddress must be set before toBytes runs, because it sets the high bit of the
        // address field, e.g. unit 5 becomes 0x8005.
        this.alterAddress = alterAddress;
        setAddress(unitNumber);
        if (unitNumber == 65535)
        {
            // Do not expect broadcasts to respond
            setResponseExpected(false);
        }
    }


    public int getUnitNumber()
    {
        return unitNumber;
    }

    public void setAddress(int address)
    {
        unitNumber = address;
        if (unitNumber == 65535)
        {
            // Do not expect broadcasts to respond
            setResponseExpected(false);
        }
    }

    public void write(OutputStream stream)
    {
        try
        {
            stream.write(toBytes());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * A ReceivedMessage that is not a PupReceivedMessage fails the cast with a ClassCastException.
     */
    public final Message toResponse(ReceivedMessage resp)
    {
        return getResponse((PupReceivedMessage)resp);
    }

    /**
     * Subclasses must implement this to handle the response specific to the subclassed message.
     * The response message will be in PupInputStream format.
     * @return the PupResponse instance
     */
    abstract PupResponse getResponse(PupReceivedMessage resp);

    /**
     * Override this to handle parsing of received message if necessary.
     */
    void readBytes(PupInputStream in)
    {
    }

    byte[] toBytes()
    {
        // The bytes are built once and cached, so changes made through setters after the first
        // toBytes or write call are never sent.
        if (byteMsg == null)
        {
            pupout = PupOutputStream.make();
            if (alterAddress)
            {
                pupout.writeInt(unitNumber | 0x8000);
            }
            else
            {
                pupout.writeInt(unitNumber);
            }

            // Subclasses write from the byte count onward; the address comes before it and the
            // checksum is appended after it.
            writeBytes(pupout); // this method must be overridden by subclasses
            pupout.writeChecksum(); // ending checksum
            byteMsg = pupout.toByteArray();
        }
        return byteMsg;
    }


    /**
     * This method must be overridden by subclasses
     */
    abstract void writeBytes(PupOutputStream out);

    public String toDebugString()
    {
        StringBuffer sb = new StringBuffer("PUP Tx:");
        sb.append(ByteArrayUtil.toHexString(toBytes()));
        return sb.toString();
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("PupMessage:\n");
        return sb.toString();
    }

    protected int unitNumber;
    protected PupOutputStream pupout;
    private byte[] byteMsg;
    private boolean alterAddress;

}
