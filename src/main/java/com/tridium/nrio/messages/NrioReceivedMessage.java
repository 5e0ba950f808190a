package com.tridium.nrio.messages;

import com.tridium.basicdriver.message.ReceivedMessage;

import javax.baja.nre.util.ByteArrayUtil;

/**
 *  NrioReceivedMessage
 *   one frame read from the I/O module link: the start byte, the length, the
 *   transaction id, then the message (address, length, type, status and data).
 *   getBytes() and getLength() give the message within the frame.
 */
public class NrioReceivedMessage
  extends ReceivedMessage
{
  public NrioReceivedMessage(byte[] frame, int frameLength, Integer tag)
  {
    setBytes(frame);
    setLength(frameLength);
    setTag(tag);
  }

  /** The whole frame. */
  public void setBytes(byte[] frame) { this.frame = frame; }

  public void setLength(int frameLength) { this.frameLength = frameLength; }

  public void setTag(Integer tag) { this.tag = tag; }

  public Integer getTag() { return tag; }

  /** The message in the frame, after the start byte, the length and the transaction id. */
  public byte[] getBytes()
  {
    byte[] msg = new byte[getLength()];
    System.arraycopy(frame, FRAME_HEADER, msg, 0, msg.length);
    return msg;
  }

  /** The length of the message in the frame. */
  public int getLength() { return Math.max(0, frameLength - FRAME_HEADER); }

  /** The transaction id of the frame. */
  public int getTransactionId() { return frameLength > 2 ? frame[2] & 0xff : 0; }

  public String toDebugString()
  {
    return "NrioReceivedMessage " + ByteArrayUtil.toHexString(getBytes());
  }

  public String toString() { return toDebugString(); }

  /** start byte, length, transaction id */
  public static final int FRAME_HEADER = 3;

  private byte[] frame;
  private int frameLength;
  private Integer tag;
}
