/*
 * Decodes the peer's answer to a transfer init, which is type 5 with the response bit set (133).
 * The fields are the session id as one byte, a signed 32-bit length and an unsigned 16-bit maximum
 * packet size, read in the order they are written.
 */
package com.tridium.ace.message;

import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

public class AceFileTransferInitResp
  extends AceMessage
{
  public int sessionId;

  public int len;

  public int maxPacketSize;

  public AceFileTransferInitResp()
  {
    super(133);
  }

  protected void toTypedOutputStream(TypedOutputStream out)
  {
    out.writeUnsigned8(sessionId);
    out.writeSigned32(len);
    out.writeUnsigned16(maxPacketSize);
  }

  protected void fromTypedInputStream(TypedInputStream in)
  {
    sessionId = in.readUnsigned8();
    len = in.readSigned32();
    maxPacketSize = in.readUnsigned16();
  }

  protected void toTraceString(StringBuffer sb)
  {
    sb.append(" id=").append(sessionId).append("\n");
    sb.append(" len=").append(len).append("\n");
    sb.append(" maxPacketSize=").append(maxPacketSize).append("\n");
  }
}
