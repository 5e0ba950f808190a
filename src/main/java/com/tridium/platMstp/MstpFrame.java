/*
 * Holds one MSTP frame as a source address, a payload and a data-expecting-reply flag. Trunk
 * listeners pass a reused instance to the native receive call and then read it through the
 * getters; the two constants give the standard and extended NPDU size limits.
 */
package com.tridium.platMstp;

/**
 * MstpFrame manages the receipt of an MSTP frame
 */
public class MstpFrame
{
    /** The maximum NPDU frame size. */
    public final static int MAX_MSTP_NPDU_FRAME_SIZE = 501;
    
    /** The maximum NPDU extended frame size. */
    public final static int MAX_MSTP_NPDU_EXT_FRAME_SIZE = 1497;    
    
    public MstpFrame()
    {
    }
    
    public MstpFrame(byte srcAddr, byte[] data, boolean dataExpectingReply)
    {
        this.srcAddr = srcAddr;
        this.data = data;
        this.dataExpectingReply = dataExpectingReply;
    }
        
    public byte getSrcAddr() { return srcAddr; }
    public void setSrcAddr(byte srcAddr) { this.srcAddr = srcAddr; }     
    
    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }     
    
    public boolean getDataExpectingReply() { return dataExpectingReply; }
    public void setDataExpectingReply(boolean dataExpectingReply) { this.dataExpectingReply = dataExpectingReply; }
    
    /**
     * The address holds an unsigned 8-bit value in a signed byte, so address 200 reads as -56
     * unless masked with 0xff.
     */
    byte srcAddr;
    byte[] data;
    boolean dataExpectingReply;
}
