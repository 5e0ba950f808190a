/*
 * Carries a count for one point as a signed 64-bit value after the type byte and the two-byte id,
 * eleven bytes in all.
 */
package com.tridium.edgeIo.messages;

import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

public class UpdateCount extends PointMessage
{
    public long value;

    /**
     * Serves decoding; the id and the count stay zero until fromInputStream fills them in.
     */
    public UpdateCount()
    {
        super(BEdgeIoMessageTypeEnum.updateCount);
    }
    
    public UpdateCount(int id, long v)
    {
        super(BEdgeIoMessageTypeEnum.updateCount, id); 
        value = v;
    }

    public void toOutStream(TypedOutputStream out)
    {
        super.toOutStream(out);
        out.writeSigned64(value);
    }

    public void fromInputStream(TypedInputStream in)
    {
        super.fromInputStream(in);
        value = in.readSigned64();
    }

    protected void toTraceString(StringBuffer sb)
    {
        super.toTraceString(sb);
        sb.append("  value:").append(value).append("\n");
    }

}
