/*
 * Carries a float reading for one point. After the type byte and the two-byte id, the value
 * follows as a four-byte float, seven bytes in all.
 */
package com.tridium.edgeIo.messages;

import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

public class UpdateAnalog extends PointMessage
{
    public float value;

    /**
     * Serves decoding, where fromInputStream fills in the id and the value.
     */
    public UpdateAnalog()
    {
        super(BEdgeIoMessageTypeEnum.updateAnalog);
    }
    
    public UpdateAnalog(int id, float v)
    {
        super(BEdgeIoMessageTypeEnum.updateAnalog, id); 
        value = v;
    }

    public void toOutStream(TypedOutputStream out)
    {
        super.toOutStream(out);
        out.writeFloat(value);
    }

    public void fromInputStream(TypedInputStream in)
    {
        super.fromInputStream(in);
        value = in.readFloat();
    }

    protected void toTraceString(StringBuffer sb)
    {
        super.toTraceString(sb);
        sb.append("  value:").append(value).append("\n");
    }

}
