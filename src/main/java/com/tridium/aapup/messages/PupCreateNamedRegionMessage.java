/*
 * Builds a request asking a unit to create a named region. The name is normalized to at most eight
 * characters, and type, size and name are framed after a length byte that grows with the name. The
 * reply is mapped by its code byte to a region-name response or an error response. The type and
 * size setters clamp their values, but the constructor stores them as given.
 */
package com.tridium.aapup.messages;

import com.tridium.aapup.AaPupConst;

/**
 PupCreateNamedRegionMessage requests the creation of a named region with the supplied
 name, size and type.
 */

public class PupCreateNamedRegionMessage extends PupMessage implements AaPupConst
{


    /**
     * Constructor.
     *
     * @param targetUnitNumber unit the message is sent to
     * @param name region name
     * @param type region type
     * @param size region size
     */
    public PupCreateNamedRegionMessage(int targetUnitNumber,
                                       String name,
                                       int type,
                                       int size)
    {
        super(targetUnitNumber);
        // Strip leading and trailing spaces and limit to 8 chars
        String tmpName = name.trim();
        // For example, "  BOILERROOM1 " trims to 11 characters and is cut to "BOILERRO". An
        // all-blank name becomes "?", so the stored name is never empty.
        if (tmpName.length() > 8)
            regionName = tmpName.substring(0, 8);
        else if (tmpName.length()==0)
            regionName = "?";
        else
        	regionName = tmpName;
        // The cached length must be refreshed whenever regionName changes, because writeBytes uses
        // it for both the frame length and the name-length byte.
        regionNameLength = regionName.length();
        regionType = type;
        regionSize = size;
    }

    public String getRegionName()
    {
        return regionName;
    }

    public void setRegionName(String name)
    {
        // Applies the same trim, eight-character cut and "?" fallback as the constructor, and
        // keeps regionNameLength in step.
        String tmpName = name.trim();
        if (tmpName.length() > 8)
            regionName = tmpName.substring(0, 8);
 		else if (tmpName.length()==0)
            regionName = "?";
       else
        	regionName = tmpName;
        regionNameLength = regionName.length();
    }

    public int getRegionType()
    {
        return regionType;
    }

    public void setRegionType(int type)
    {
        regionType = type;
        // The checks use the incoming value, so -5 becomes 0 and 200 becomes 127, keeping the
        // result within 0..127.
        if (type < 0)
            regionType = 0;
        if (type > 127)
            regionType = 127;
    }

    public int getRegionSize()
    {
        return regionSize;
    }

    public void setRegionSize(int size)
    {
        regionSize = size;
        // Clamped to 0..65535; for example, 70000 becomes 65535.
        if (size < 0)
            regionSize = 0;
        if (size > 65535)
            regionSize = 65535;
    }

    void writeBytes(PupOutputStream out)
    {
        // The length byte is 9 plus the name length, so a 4-character name gives 13.
        out.write(9 + regionNameLength);
        out.write(7);
        out.write(regionType);
        out.writeInt(regionSize);
        out.write(regionNameLength);
        out.writeString(regionName);
    }


    PupResponse getResponse(PupReceivedMessage rcvdMsg)
    {
        if (!getResponseExpected())
            return null;

        // Code 0x87 at index 4 yields a region-name response; 0x80 or any other code yields an
        // error response.
        if(rcvdMsg.getData()[4] == (byte) 0x80)
            return new PupErrorResponse(rcvdMsg);
        else if(rcvdMsg.getData()[4] == (byte) 0x87)
            return new PupRegionNameResponse(rcvdMsg);
        else return new PupErrorResponse(rcvdMsg);
    }

    public String toString()
    {
        return "PupCreateNamedRegionMessage::unit:" + unitNumber + 
        	" regionName:" + regionName + " regionType:" + regionType + " regionSize:" + regionSize;
    }

    private String regionName;
    private int regionNameLength;
    private int regionType;
    private int regionSize;
}
