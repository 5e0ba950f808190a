/*
 * Encodes one outgoing segment of a file transfer: the session id, the sequence, a byte count and
 * then that many bytes taken from a caller's buffer. make stores the buffer by reference, so its
 * contents must not change before the message is written.
 */
package com.tridium.ace.message;

import com.tridium.driver.util.DrByteArrayUtil;
import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

public class AceFileWrite
  extends AceMessage
{
  int sessionId;

  int sequence;

  byte[] data;

  int len;

  int offset;

  public AceFileWrite()
  {
    super(6);
  }

  public static AceFileWrite make(int id, int sequence, int len, byte[] data, int offset)
  {
    AceFileWrite rd = new AceFileWrite();
    rd.setNextTag();
    rd.sessionId = id;
    rd.sequence = sequence;
    rd.len = len;
    rd.data = data;
    rd.offset = offset;
    return rd;
  }

  protected void toTypedOutputStream(TypedOutputStream out)
  {
    out.writeUnsigned8(sessionId);
    out.writeUnsigned16(sequence);
    out.writeUnsigned16(len);
    // Sends data[offset] through data[offset+len-1]; for example, len 128 with offset 256 writes
    // bytes 256 to 383 of the buffer.
    out.write(data, offset, len);
  }

  protected void fromTypedInputStream(TypedInputStream in)
  {
    throw new RuntimeException("Not implemented");
  }

  protected void toTraceString(StringBuffer sb)
  {
    sb.append(" sessionId=").append(sessionId).append("\n");
    sb.append(" sequence=").append(sequence).append("\n");
    sb.append(" len=").append(len).append("\n");
    sb.append(" data=").append(DrByteArrayUtil.toString(data, len, offset)).append("\n");
  }
}
