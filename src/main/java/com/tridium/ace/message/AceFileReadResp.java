/*
 * Decodes a peer's reply to a file read: the session id, the sequence, a done flag and a
 * length-prefixed block of file bytes. Type 138 is 10 with the response bit 0x80 set, and that is
 * how AceMessageFactory routes a reply here.
 */
package com.tridium.ace.message;

import com.tridium.driver.util.DrByteArrayUtil;
import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

public class AceFileReadResp
  extends AceMessage
{
  public int sessionId;

  public int sequence;

  public boolean done;

  public int len;

  public byte[] data;

  public AceFileReadResp()
  {
    super(138);
  }

  protected void toTypedOutputStream(TypedOutputStream out)
  {
    out.writeUnsigned8(sessionId);
    out.writeUnsigned16(sequence);
    out.writeBoolean(done);
    out.writeUnsigned16(len);
    out.write(data, 0, len);
  }

  protected void fromTypedInputStream(TypedInputStream in)
  {
    sessionId = in.readUnsigned8();
    sequence = in.readUnsigned16();
    done = in.readBoolean();
    len = in.readUnsigned16();
    // The array is read with exactly len bytes, so the unsigned 16-bit length field limits one
    // segment to at most 65535 bytes.
    data = in.readByteArray(len);
  }

  protected void toTraceString(StringBuffer sb)
  {
    sb.append(" sessionId=").append(sessionId).append("\n");
    sb.append(" sequence=").append(sequence).append("\n");
    sb.append(" len=").append(len).append("\n");
    sb.append(" done=").append(done).append("\n");
    sb.append(" data=").append(DrByteArrayUtil.toString(data, len, 0)).append("\n");
  }
}
