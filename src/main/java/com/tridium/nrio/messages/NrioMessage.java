package com.tridium.nrio.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;

import java.io.OutputStream;

import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.nre.util.TextUtil;

/**
 *  NrioMessage
 *   provides the common framework for encoding messages sent to
 *   the remote I/O modules.
 */
public class NrioMessage
    extends Message
    implements NrioMessageConst
{
  /**
   * NrioMessage constructor
   */
  public NrioMessage()
  {
  }

  /**
   * NrioMessage constructor
   *
   * @param  address - the target address for the message
   * @param  type - the message type
   * @param  data - the data associated with the message.
   */
  public NrioMessage ( int address,  int type, byte[] data)
  {
      this();
      this.address = address;
      this.type = type;
      this.status = MESSAGE_STATUS_OK;
      this.data = data;
  }

  /***
   * get the message address
   * @return the message address
   */
  public int getAddress()
  {
      return address;
  }

  /***
   * get the message length
   * @return the message length
   */
  public int getLength()
  {
      return length;
  }

  /***
   * get the message type
   * @return the message type
   */
  public int getType()
  {
      return type;
  }

  /***
   * get the message status
   * @return the message status
   */
  public int getStatus()
  {
      return status;
  }

  /***
   * get the message data
   * @return the message data
   */
  public byte[] getData()
  {
      return data;
  }

  /**
   * boolean indicating if the status of the message is ok.
   * @return true if the message status is MESSAGE_STATUS_OK
   */
  public boolean isOk()
  {
      return status == MESSAGE_STATUS_OK;
  }

  /***
   * set the address of the Nrio message
   */
  public void setAddress( int address)
  {
      this.address = address;
  }

  /***
   * set the length of the Nrio message
   */
  public void setLength( int length)
  {
      this.length = length;
  }

  /***
   * set the type of the Nrio message
   */
  public void setType( int type)
  {
      this.type = type;
  }

  /***
   * set the status of the Nrio message
   */
  public void setStatus( int status)
  {
      this.status = status;
  }

  /***
   * set the data associated with the Nrio message
   */
  public void setData( byte[] data)
  {
      this.data = data;
  }

  /**
   * write the message to an output stream.
   * @param out &nbsp;&nbsp; OutputStream to which the message is written.
   */
  public void write( OutputStream out)
  {
      // Any encoding or I/O exception is swallowed here, so a failed write is silent to the
      // caller.
      try
      {
          byte[] ba = getByteArray();
          out.write(ba);
      }
      catch( Exception e)
      {
      }
  }

  /**
   * Return the entire contents of the message as a byte array.
   *
   * @return the byte array the supplied message converted to a byte array
   */
  public byte[] getByteArray()
  {
    NrioOutputStream packet = new NrioOutputStream();

    packet.write( address);
    // The length byte counts the type and status bytes plus the data, so a frame is address,
    // length, type, status, then data. With 3 data bytes this writes 5. Only the low 8 bits are
    // written, so data longer than 253 bytes will not fit.
    packet.write( 2 + data.length);
    packet.write( type);
    packet.write( status);

    //write the other data
    for (int i = 0; i < data.length; i++)
        packet.write( data[i]);

    return packet.toByteArray();
  }

  /**
   * return a ReceivedResponse object from the provided ReceivedMessage
   * @param resp &nbsp;The ReceivedMessage to convert into a ReceivedResponse
   * @return NrioResponse
   */
  public Message toResponse( ReceivedMessage resp)
  {
      // The cast assumes the driver always hands back NrioReceivedMessage; any other
      // ReceivedMessage throws ClassCastException.
      NrioReceivedMessage accessResp = (NrioReceivedMessage)resp;
      NrioResponse respMessage = new NrioResponse();
      respMessage.readResponse(accessResp.getBytes(), accessResp.getLength());
      return respMessage;
  }

  /**
   * read a received response data from the supplied ReceivedMessage.
   * @param message &nbsp;NrioReceivedMessage
   * @return NrioInputStream
   */
  public NrioInputStream readResponse( NrioReceivedMessage message)
  {
      return decodeFromBytes( message.getBytes(), message.getLength());
  }

  /**
   * decode the supplied byte array and length into an NrioInputstream.
   * @param dataBytes &nbsp;byte[]
   * @param nbytes &nbsp;initial data length to be used for decoding
   * @return NrioInputStream
   */
  public NrioInputStream decodeFromBytes( byte[] dataBytes, int nbytes)
  {
        // Fills the header fields of this message from the first four bytes, replacing whatever it
        // held. The returned stream covers only the data after the header, so callers read payload
        // from offset 0.
        NrioInputStream inStream = new NrioInputStream( dataBytes, 0, nbytes);

        // process the response header
        address = inStream.read() & 0xff;
        // This is the length byte as received; the data array is sized from the bytes actually
        // left, not from this value.
        length = inStream.read() & 0xff;
        type = inStream.read() & 0xff;
        status = inStream.read() & 0xff;

        data = new byte[inStream.available()];
        for (int i = 0; i < data.length; i++)
        {
            data[i] = (byte) (inStream.read() & 0xff);
        }
        // Wraps a new stream over the copied payload, so later reads by subclasses do not touch
        // the original buffer.
        inStream = new NrioInputStream( data);
        return inStream;
  }

  /**
   * Returns a string of useful debug information about this response.
   * @return debug string
   *
   */
  public String toDebugString()
  {
     StringBuffer sb = new StringBuffer();
     sb.append("NrioMessage       = " + TextUtil.getClassName(getClass()));
     sb.append("\n  address = " + Integer.toHexString(address));
     sb.append("\n  length  = " + Integer.toHexString(length));
     sb.append("\n  type    = "+ Integer.toHexString(type));
     sb.append("\n  status  = "+ Integer.toHexString(status));
     sb.append("\n  data    = "+ ByteArrayUtil.toHexString( data));
     return sb.toString();
  }

  // protected instance variables
  protected int address;
  protected int length;
  protected int type;
  protected int status;
  /**
   * Starts as an empty array, so getByteArray works on a message that was never given data.
   */
  protected byte[] data = new byte[0];
}
