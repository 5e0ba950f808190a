/*
 * Encodes the request that opens a file transfer session by naming the file, the direction, a
 * session id, a total length and a maximum message size. The reply arrives as
 * AceFileTransferInitResp. Only encoding is provided, so decoding this type throws.
 */
package com.tridium.ace.message;

import com.tridium.ace.enums.BAceFileTransferDirectionEnum;
import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

public class AceFileTransferInit
  extends AceMessage
{
  public static final int LEN_FILE_NAME = 12;

  String fileName;

  BAceFileTransferDirectionEnum dir;

  int sessionId;

  int len;

  int maxMsgSize;

  public AceFileTransferInit()
  {
    super(5);
  }

  public static AceFileTransferInit make(String fNam, BAceFileTransferDirectionEnum dir, int id, int len, int maxSz)
  {
    AceFileTransferInit rd = new AceFileTransferInit();
    rd.setNextTag();
    rd.fileName = fNam;
    rd.dir = dir;
    rd.sessionId = id;
    rd.len = len;
    rd.maxMsgSize = maxSz;
    return rd;
  }

  protected void toTypedOutputStream(TypedOutputStream out)
  {
    // The name goes out as a one-byte character count followed by the characters, so the receiver
    // reads exactly that many; for example, a 10-character name takes 11 bytes.
    out.writeUnsigned8(fileName.length());
    out.writeCharArray(fileName, fileName.length());
    out.writeUnsigned8(dir.getOrdinal());
    out.writeUnsigned8(sessionId);
    out.writeSigned32(len);
    out.writeUnsigned16(maxMsgSize);
  }

  protected void fromTypedInputStream(TypedInputStream in)
  {
    throw new RuntimeException("Not implemented");
  }

  protected void toTraceString(StringBuffer sb)
  {
    sb.append(" fileName=").append(fileName).append("\n");
    sb.append(" dir=").append(dir).append("\n");
    sb.append(" id=").append(sessionId).append("\n");
    sb.append(" len=").append(len).append("\n");
    sb.append(" maxMsgSize=").append(maxMsgSize).append("\n");
  }
}
