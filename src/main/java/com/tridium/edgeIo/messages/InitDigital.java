/*
 * Encodes the digital counterpart of InitAnalog: type byte 2, then the two-byte point id, then one
 * mode byte, four bytes in all. The trace shows the tag of the mode.
 */
package com.tridium.edgeIo.messages;

import com.tridium.edgeIo.enums.BEdgeIoModeEnum;
import com.tridium.ndriver.io.TypedOutputStream;

public class InitDigital extends PointMessage
{
    int mode;

    public InitDigital (int id, int m)
    {
        super(BEdgeIoMessageTypeEnum.initDigital, id);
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
