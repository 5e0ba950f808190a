package com.tridium.aapup.messages;

import com.tridium.aapup.AaPupConst;

/**
 * Requests numBytes bytes starting at offset within one numbered region of the unit.
 */
public class PupReadRegionDataMessage extends PupMessage
  implements AaPupConst
{

  public PupReadRegionDataMessage(int targetUnitNumber, int regionNumber, int offset, int bytes)
  {
    super(targetUnitNumber);
    this.regionNumber = regionNumber;
    this.offset = offset;
    this.numBytes = bytes;
  }

  public int getRegionNumber()
  {
    return regionNumber;
  }

  /**
   * Clamped to 0..255 because the region number goes out as a single byte. For example, 300
   * becomes 255 and -4 becomes 0.
   */
  public void setRegionNumber(int num)
  {
    regionNumber = num;
    if (num < 0)
    {
      regionNumber = 0;
    }
    if (num > 255)
    {
      regionNumber = 255;
    }
  }


  public int getOffset()
  {
    return offset;
  }

  public void setoffset(int offset)
  {
    this.offset = offset;
  }


  public int getNumBytes()
  {
    return numBytes;
  }

  public void setNumBytes(int num)
  {
    this.numBytes = num;
  }

  void writeBytes(PupOutputStream out)
  {
    out.write(10);
    out.write(5); // function code for read_reg_data

    // write data
    out.write(regionNumber);
    out.writeInt(offset);
    out.writeInt(numBytes);

  } // writeBytes()


  /**
   * Byte 4 of the raw frame selects the parser. -124 as a signed byte is 0x84.
   */
  PupResponse getResponse(PupReceivedMessage rcvdMsg)
  {
    // if no response expected, none is returned
    if (!getResponseExpected())
    {
      return null;
    }

    // see if it's an error response
    if (rcvdMsg.getData()[4] == -128)
    {
      return new PupErrorResponse(rcvdMsg);
    }

    // see if it's region data
    if (rcvdMsg.getData()[4] == -124)
    {
      return new PupRegionDataResponse(rcvdMsg);
    }

    return new PupErrorResponse(rcvdMsg);
  } // getResponse()


  /**
   * toString.
   *
   * @return a String for printing to the console.
   */
  public String toString()
  {
    return "PupReadRegionDataMessage::unit:" + unitNumber + " regionNumber:" + regionNumber + " offset:" + offset + " bytes to read" + numBytes;
  } // toString()

  private int regionNumber;
  private int offset;
  private int numBytes;
}
