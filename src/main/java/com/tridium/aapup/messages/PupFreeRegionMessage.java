package com.tridium.aapup.messages;

import com.tridium.aapup.AaPupConst;

/**
 * PupFreeRegionMessage severs any ties between a region number to a region.  
 * This operation does not delete a region's content, it only frees or unlocks 
 * just the region number.  
 */


public class PupFreeRegionMessage extends PupMessage implements AaPupConst
{
 

    /**
     * Constructor.
     *
     * @param targetUnitNumber unit the message is sent to
     * @param regionNumber region number to free or unlock
     * @param action true to free the region, false to unlock it
     */
    public PupFreeRegionMessage( int targetUnitNumber,
                                 int regionNumber,
                                 boolean action)
    {
        super(targetUnitNumber);
        this.regionNumber = regionNumber;
        this.action = action;
    }
    
    public int getRegionNumber()
    {
        return regionNumber;
    }
    
    /**
     * Clamped to 0..255 because the region number goes out as a single byte; the constructor does
     * not clamp.
     */
    public void setRegionNumber(int num)
    {
        regionNumber = num;
        if (num < 0)
            regionNumber = 0;
        if (num > 255)
            regionNumber = 255;
    }
    
    public boolean getAction() {return action;}
    
    public void setAction(boolean action) {this.action = action;}


    void writeBytes(PupOutputStream out)
    {
        // Byte count 7 covers the two address bytes, the count, the command, the region byte, the
        // action byte and the checksum.
        out.write(7);
        out.write(29);
        out.write(regionNumber);
        out.write(action ? 1 : 0);
    }

    PupResponse getResponse(PupReceivedMessage rcvdMsg)
    {
        if (!getResponseExpected())
            return null;

        if(rcvdMsg.getData()[4] == (byte) 0x80)
            return new PupErrorResponse(rcvdMsg);
        else if (rcvdMsg.getData()[4] == (byte) 0x81)
            return new PupAckResponse(rcvdMsg);
        else return new PupErrorResponse(rcvdMsg);
    }

    public String toString()
    {
        return "PupFreeRegionMessage::unit:" + unitNumber + 
        	" regionNumber:" + regionNumber + " action:" + (action ? "free region" : " unlock region");
    }

    private int regionNumber;
    private boolean action; //unlock if false, else free
    
}
