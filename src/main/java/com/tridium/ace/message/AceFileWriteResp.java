/*
 * Decodes the peer's acknowledgement of one file write segment, which is type 6 with the response
 * bit set (134). The body is the session id in one byte, the sequence it answers in two bytes and
 * a done flag, read in that order.
 */
package com.tridium.ace.message;

import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

public class AceFileWriteResp
  extends AceMessage
{
  public int sessionId;

  public int sequence;

  public boolean done;

  public AceFileWriteResp()
  {
    super(134);
  }

  protected void toTypedOutputStream(TypedOutputStream out)
  {
    out.writeUnsigned8(sessionId);
    out.writeUnsigned16(sequence);
    out.writeBoolean(done);
  }

  protected void fromTypedInputStream(TypedInputStream in)
  {
    sessionId = in.readUnsigned8();
    sequence = in.readUnsigned16();
    done = in.readBoolean();
  }

  protected void toTraceString(StringBuffer sb)
  {
    sb.append(" sessionId=").append(sessionId).append("\n");
    sb.append(" sequence=").append(sequence).append("\n");
    sb.append(" done=").append(done).append("\n");
  }
}
