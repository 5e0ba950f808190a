/*
 * Encodes the request for one numbered segment of a file transfer opened under a session id. Its
 * body is the session id as one unsigned byte, then the sequence as an unsigned 16-bit value, and
 * decoding reads them back in the same order.
 */
package com.tridium.ace.message;

import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

/**
 * Request next segment of data in an ongoing file transfer.
 */
public class AceFileRead
  extends AceMessage
{
  public int sessionId;

  public int sequence;

  public AceFileRead()
  {
    super(10);
  }

  public static AceFileRead make(int id, int sequence)
  {
    AceFileRead rd = new AceFileRead();
    // Each made request takes a fresh tag from the counter that AceMessage shares across all
    // messages.
    rd.setNextTag();
    rd.sessionId = id;
    rd.sequence = sequence;
    return rd;
  }

  protected void toTypedOutputStream(TypedOutputStream out)
  {
    out.writeUnsigned8(sessionId);
    out.writeUnsigned16(sequence);
  }

  protected void fromTypedInputStream(TypedInputStream in)
  {
    sessionId = in.readUnsigned8();
    sequence = in.readUnsigned16();
  }

  protected void toTraceString(StringBuffer sb)
  {
    sb.append(" sessionId=").append(sessionId).append("\n");
    sb.append(" sequence=").append(sequence).append("\n");
  }
}
