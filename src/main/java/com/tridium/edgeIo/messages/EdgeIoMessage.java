/*
 * Base of the message classes. toByteArray writes the type ordinal as one byte, then lets each
 * subclass append its fields through toOutStream; tracing works the same way, with the tag line
 * first. fromInputStream reads only the fields that come after that type byte.
 */
package com.tridium.edgeIo.messages;

import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

public class EdgeIoMessage
{
    BEdgeIoMessageTypeEnum type;

    public EdgeIoMessage(BEdgeIoMessageTypeEnum type)
    {
        this.type = type;
    }

    public byte[] toByteArray()
    {
        TypedOutputStream out = new TypedOutputStream();
        out.writeUnsigned8(type.getOrdinal());
        toOutStream(out);
        return out.toByteArray();
    }
    
    public void toOutStream(TypedOutputStream out)
    {
    }
    
    public void fromInputStream(TypedInputStream in)
    {
    }

    public String toTraceString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(type.getTag()).append("\n");
        toTraceString(sb);
        return sb.toString();
    }

    protected void toTraceString(StringBuffer sb)
    {
    }
}
