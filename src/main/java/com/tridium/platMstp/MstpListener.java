package com.tridium.platMstp;

/**
 * Callback for frames received on an MSTP trunk.
 */
public interface MstpListener
{
	/** 
	 * MSTP frame has been received. This is called from inside the MstpTrunkListener thread.
	 * @param srcAddr source mac address, numerically equivalent to an unsigned 8 bit number
	 * @param data byte array that contains the frame received. 
	 */
    public void receiveFrame(byte srcAddr, byte[] data, boolean dataExpectingReply);
}
