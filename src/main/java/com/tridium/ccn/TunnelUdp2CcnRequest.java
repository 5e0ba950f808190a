/*
 * Carries one tunnel UDP message to the CCN side: execute sends the message bytes, with the Jace
 * as source, through the tunnel helper's asynchronous request path and queues any response on the
 * CcnTunnelBack together with the originating message.
 */
package com.tridium.ccn;

import com.tridium.ccn.messages.CcnResponseMessage;
import com.tridium.ccn.messages.CcnSendByteArrayRequest;
import com.tridium.ccn.util.AsynchronousRequest;

import javax.baja.log.Log;
import javax.baja.nre.util.ByteArrayUtil;

class TunnelUdp2CcnRequest implements AsynchronousRequest
{
    private UDPUnsolicitedReceiveProcesser iUrp;
    private CcnTunnelBack iTunnelBack; //for queuing CCN responses back to the tunnel client

    public TunnelUdp2CcnRequest(UDPUnsolicitedReceiveProcesser lUrp, CcnTunnelBack lTunnelBack)
    {
        iUrp = lUrp;
        iTunnelBack = lTunnelBack;
    }

    public void execute()
    {
        // Each call to getCcnMessageBytesForCcnTransmission builds a new array, so logging it
        // costs a copy but leaves the packet unchanged.
        tunnelLog.trace(System.currentTimeMillis() + ":: CCN Request = " +
                              ByteArrayUtil.toHexString( iUrp.getCcnMessageBytesForCcnTransmission() ) );

        CcnResponseMessage rsp =
            iUrp.iTunnelHelper.getCcnAsyncReq().sendAsyncRequest(new CcnSendByteArrayRequest(iUrp.getCcnMessageBytesForCcnTransmission()));

        // With no response nothing is queued, so the tunnel client gets no reply for this request.
        if (rsp == null)
        {
            tunnelLog.trace(System.currentTimeMillis() + ":: Udp message routed to CCN but got no response from CCN!");
            tunnelLog.trace("CCN Request = " + ByteArrayUtil.toHexString(iUrp.getCcnMessageBytesForCcnTransmission()) );
            return;
        }

        iTunnelBack.putQueue(rsp, iUrp);
    }

    Log tunnelLog = Log.getLog("CCNTunnelLog");
}
