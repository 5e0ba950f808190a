/*
 * Carries an on/off state for one point, encoded as a single byte after the type byte and the
 * two-byte id, four bytes in all.
 */
package com.tridium.edgeIo.messages;

import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

public class UpdateDigital extends PointMessage
{
    public boolean value;

    public UpdateDigital()
    {
        super(BEdgeIoMessageTypeEnum.updateDigital);
    }
    
    public UpdateDigital(int id, boolean v)
    {
        super(BEdgeIoMessageTypeEnum.updateDigital, id); 
        value = v;
    }

    public void toOutStream(TypedOutputStream out)
    {
        super.toOutStream(out);
        // True is written as 1 and false as 0, and fromInputStream reads that byte back through
        // readBoolean.
        out.writeUnsigned8(value ? 1 : 0);
    }

    public void fromInputStream(TypedInputStream in)
    {
        super.fromInputStream(in);
        value = in.readBoolean();
    }

    protected void toTraceString(StringBuffer sb)
    {
        super.toTraceString(sb);
        sb.append("  value:").append(value).append("\n");
    }

}
