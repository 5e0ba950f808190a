/*
 * Carries settings for the whole driver rather than for a point, so it extends EdgeIoMessage
 * directly and its body has no point id. The body holds pollDelay in two bytes, debugLevel in one
 * and commLossTimeout in two, six bytes with the type byte.
 */
package com.tridium.edgeIo.messages;

import com.tridium.edgeIo.datatypes.BEdgeIoDriverParams;
import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

public class SetDriverParam extends EdgeIoMessage
{
    public int pollDelay;
    public int debugLevel;
    public int commLossTimeout;
    public static final int DISABLE_COMM_LOSS_TIMEOUT = 0; // disabled timeout sent as 0

    public SetDriverParam(BEdgeIoDriverParams parm)
    {
        super(BEdgeIoMessageTypeEnum.setDriverParam);
        pollDelay = parm.getPollDelay();
        debugLevel = parm.getDebugLevel();
        // When comm-loss defaults are turned off, the timeout is replaced by 0, so a configured 30
        // with the flag false is sent as 0.
        commLossTimeout = parm.getEnableCommLossDefaults() ? parm.getCommLossTimeout() : DISABLE_COMM_LOSS_TIMEOUT;
    }

    public SetDriverParam(int pollDelay, int debugLevel, int commLossTimeout)
    {
        super(BEdgeIoMessageTypeEnum.setDriverParam);
        this.pollDelay = pollDelay;
        this.debugLevel = debugLevel;
        this.commLossTimeout = commLossTimeout;
    }

    public void toOutStream(TypedOutputStream out)
    {
        out.writeUnsigned16(pollDelay);
        out.writeUnsigned8(debugLevel);
        out.writeUnsigned16(commLossTimeout);
    }

    public void fromInputStream(TypedInputStream in)
    {
        // Reads the fields in the same order and widths that toOutStream writes them; changing one
        // side alone misaligns the other.
        pollDelay = in.readUnsigned16();
        debugLevel = in.readUnsigned8();
        commLossTimeout = in.readUnsigned16();
    }

    protected void toTraceString(StringBuffer sb)
    {
        sb.append("  pollDelay:").append(pollDelay).append("\n");
        sb.append("  debugLevel:").append(debugLevel).append("\n");
        sb.append("  commLossTimeout:").append(commLossTimeout).append("\n");
    }
}
