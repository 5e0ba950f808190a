// Stand-in for the developer driver toolkit's link message (com.tridium.ndriver.comm): the bytes of
// one frame on the link, in a buffer of a fixed size, with the peer's address. A driver's subclass
// frames a message for sending (setMessage) and reads one frame from the link (receive).
package com.tridium.ndriver.comm;

import java.io.InputStream;
import java.io.OutputStream;

import com.tridium.ndriver.datatypes.BAddress;

public abstract class LinkMessage
{
  public LinkMessage(int maxLen) { buf = new byte[maxLen]; }

  /** Frames the message into this link message; true if sending should be skipped. */
  public abstract boolean setMessage(NMessage msg) throws Exception;

  /** Reads one frame from the link; true when a whole frame was read. */
  public abstract boolean receive(InputStream in) throws Exception;

  public byte[] getByteArray() { return buf; }
  public int getLength() { return length; }
  public void setLength(int length) { this.length = length; }

  /** Appends to the frame from its current length (the buffer grows if needed). */
  public OutputStream getOutputStream()
  {
    return new OutputStream()
    {
      public void write(int b)
      {
        if (length == buf.length) buf = java.util.Arrays.copyOf(buf, buf.length * 2);
        buf[length++] = (byte)b;
      }
    };
  }

  /** Empties the message for reuse. */
  public void reset() { length = 0; address = null; }

  /** The peer the frame goes to or came from. */
  public BAddress address;

  private byte[] buf;
  private int length;
}
