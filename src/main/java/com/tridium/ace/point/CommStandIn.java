/*
 * Implements ICommStandIn by passing each request message to the wrapped NComm and returning its
 * response.
 */
package com.tridium.ace.point;

import com.tridium.ndriver.comm.NComm;
import com.tridium.ndriver.comm.NMessage;

public class CommStandIn implements ICommStandIn
{
    public CommStandIn(NComm comm)
    {
        this.comm = comm;
    }

    @Override
    public NMessage sendRequest(NMessage msg) throws Exception
    {
        return comm.sendRequest(msg);
    }

    private final NComm comm;
}
