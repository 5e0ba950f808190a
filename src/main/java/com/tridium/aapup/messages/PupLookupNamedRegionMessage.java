package com.tridium.aapup.messages;

import com.tridium.aapup.AaPupConst;

/**
 * PupLookupNamedRegionMessage is used to lookup a named region in the PUP Region table.
 * It can be constructed using either a named region, or a region number.
 */


public class PupLookupNamedRegionMessage extends PupMessage implements AaPupConst
{


    /**
     * This constructor lets the caller supply the region name to be looked up.
     * The number of characters in the name is limited to 8
     */
    public PupLookupNamedRegionMessage(int targetUnitNumber,
                                       String name)
    {
        super(targetUnitNumber);
        // Unlike the create message, the name is not trimmed, and an empty name falls through to a
        // lookup by region number 0.
        if (name.length() > 8)
            regionName = name.substring(0, 8);
        else regionName = name;
        regionNameLength = regionName.length();
        regionNumber = 0;
    }


    /**
     * This constructor lets the caller supply a region number for the lookup call.
     * The regionNumber is limited to [0-255].
     */
    public PupLookupNamedRegionMessage(int targetUnitNumber,
                                       int regionNumber)
    {
        // The region number is clamped to 0..255 because it is sent as one byte.
        super(targetUnitNumber);
        this.regionNumber = regionNumber;
        if (regionNumber < 0)
            this.regionNumber = 0;
        if (regionNumber > 255)
            this.regionNumber = 255;
        regionName = "";
        regionNameLength = 0;
    }


    public String getRegionName()
    {
        return regionName;
    }


    /**
     * Setting a name resets the number to 0 and setting a number clears the name, so only one of
     * the two selects the lookup.
     */
    public void setRegionName(String name)
    {
        if (name.length() > 8)
            regionName = name.substring(0, 8);
        else regionName = name;
        regionNameLength = regionName.length();
        regionNumber = 0;
    }


    public int getRegionNumber()
    {
        return regionNumber;
    }


    public void setRegionNumber(int num)
    {
        regionNumber = num;
        if (num < 0)
            regionNumber = 0;
        if (num > 255)
            regionNumber = 255;
        regionName = "";
        regionNameLength = 0;
    }


    void writeBytes(PupOutputStream out)
    {
        // A lookup by number is 7 bytes, with the region byte taking the place of the name. A
        // lookup by name is 6 plus the name length, so "ABC" gives 9.
        if (regionNameLength == 0)
        {
            // Region number is used for lookup.
            out.write(7);
        }
        else
        {
            // Region name is used for lookup.
            out.write(6 + regionNameLength);
        }

        out.write(8);
        // A name length of 0 tells the unit that the next byte is a region number rather than
        // text.
        out.write(regionNameLength);
        if (regionNameLength == 0)
            out.write(regionNumber);
        else out.writeString(regionName);
    }


    PupResponse getResponse(PupReceivedMessage rcvdMsg)
    {
        if (!getResponseExpected())
            return null;

        if(rcvdMsg.getData()[4] == (byte) 0x80)
            return new PupErrorResponse(rcvdMsg);
        else if(rcvdMsg.getData()[4] == (byte) 0x87)
            return new PupRegionNameResponse(rcvdMsg);
        else return new PupErrorResponse(rcvdMsg);
    }

    public String toString()
    {
        return "PupLookupNamedRegionMessage::unit:" + unitNumber + " regionName:" + regionName + " regionNumber:" + regionNumber;
    }

    private String regionName;
    private int regionNameLength;
    private int regionNumber;

}
