package com.tridium.aapup.messages;

import com.tridium.aapup.AaPupConst;
import com.tridium.basicdriver.message.ReceivedMessage;

import javax.baja.nre.util.ByteArrayUtil;

/**
 * Holds the raw bytes of a message received from a PUP controller.
 */
public class PupReceivedMessage extends ReceivedMessage
  implements AaPupConst
{

  /**
   * Create a new message from the PUP controller
   *
   * @param bytes The message as received.
   */
  public PupReceivedMessage(byte[] bytes)
  {
    this.data = bytes;
  }


  /**
   * Response parsers index into this array directly, such as byte 4 for the reply type. It must
   * hold the full frame.
   */
  public byte[] getData()
  {
    return data;
  }

  /**
   * @return The number of bytes received.
   */
  public int getLength()
  {
    return data.length;
  }

  public String toString()
  {
    return toDebugString();
  }

  public String toDebugString()
  {
    StringBuffer sb = new StringBuffer("PupReceivedMessage: \n");
    sb.append(ByteArrayUtil.toHexString(data));
    return sb.toString();
  } // toDebugString()

  byte[] data;
} // class PupReceivedMessage
