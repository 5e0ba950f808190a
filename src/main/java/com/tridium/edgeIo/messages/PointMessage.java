/*
 * Adds the two-byte point id that each point message carries right after the type byte. Subclasses
 * call super first when writing, reading and tracing, so the id always comes before their own
 * fields.
 */
package com.tridium.edgeIo.messages;

import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

public class PointMessage extends EdgeIoMessage
{
    public int pointId;

    public PointMessage(BEdgeIoMessageTypeEnum type)
    {
        super(type);
    }

    public PointMessage(BEdgeIoMessageTypeEnum type, int pntId)
    {
        super(type); 
        this.pointId = pntId;
    }

    public void toOutStream(TypedOutputStream out)
    {
        out.writeUnsigned16(pointId);
    }

    public void fromInputStream(TypedInputStream in)
    {
        pointId = in.readUnsigned16();
    }

    protected void toTraceString(StringBuffer sb)
    {
      // Shows the id in hex, so point 300 traces as 12c.
      sb.append("  pointId:").append(Integer.toHexString(pointId)).append("\n");
    }
}
