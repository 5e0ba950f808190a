/*
 * Encodes a request to set up an analog point: type byte 1, then the two-byte point id, then the
 * mode as one byte, four bytes in all. The trace names the mode through BEdgeIoModeEnum.
 */
package com.tridium.edgeIo.messages;

import com.tridium.edgeIo.enums.BEdgeIoModeEnum;
import com.tridium.ndriver.io.TypedOutputStream;

public class InitAnalog extends PointMessage
{
    int mode;

    public InitAnalog (int id, int m)
    {
        super(BEdgeIoMessageTypeEnum.initAnalog, id);
        mode = m;
    }

    public void toOutStream(TypedOutputStream out)
    {
        super.toOutStream(out);
        out.writeUnsigned8(mode);
    }

    protected void toTraceString(StringBuffer sb)
    {
      super.toTraceString(sb);
      sb.append("  mode:").append(BEdgeIoModeEnum.make(mode)).append("\n");
    }
}
