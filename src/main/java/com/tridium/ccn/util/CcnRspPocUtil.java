/*
 * Reads fields of table types 14, 15, 16 and 18 from block 6 of a response, and turns a two-part
 * "a:b" string into two bytes. Each getDataTable* method passes the response's table type and
 * EXPECTED_POC_TBL_TYPES to checkTableType. It then calls parseBlockNo and throws CcnException
 * 6488167 unless the block is 6. Only after that does it index into the response data, so the
 * offsets used hold only for block 6. convertTimeToByte stands alone and shares no state with the
 * table readers.
 */
package com.tridium.ccn.util;

import com.tridium.ccn.exceptions.CcnException;
import com.tridium.ccn.messages.CcnResponseMessage;

public abstract class CcnRspPocUtil extends CcnRspPicPocUtil implements CcnErrorCodes
{
////////////////////////////////////////////////////////////////////////////////////////////////
// private/public static methods
////////////////////////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////////////////////
  static public byte[] convertTimeToByte(String timeValue)
  //////////////////////////////////////////////////////////////////////////////////////////////
  {
    // Both bytes start at -1, and this pair is what the method returns when there is no colon or a
    // field is out of range.
    byte[] bValue = new byte[2];
    bValue[0] = -1; bValue[1] = -1;

    // Only the first colon counts, so "1:2:3" splits into "1" and "2:3", and new Byte then rejects
    // "2:3".
    int indexOfSemicolon = timeValue.indexOf(":");
    // A string with no colon gives {-1, -1} without parsing anything.
    if (indexOfSemicolon == -1) return bValue;

    // new Byte throws NumberFormatException for text that is not an integer in -128..127, such as
    // "300:5"; that exception reaches the caller rather than returning {-1, -1}.
    byte iMin = new Byte(timeValue.substring(0,indexOfSemicolon)).byteValue();
    byte iHour = new Byte(timeValue.substring(indexOfSemicolon + 1)).byteValue();

    // Construct the 2 bytes for the specified time and return.
    if ((iMin > 59) || (iMin < 0) || (iHour > 23) || (iHour < 0) || (indexOfSemicolon == -1))
      return bValue;

    // Example: "30:12" passes the range checks and yields {30, 12}. "75:12" fails the iMin > 59
    // test and yields {-1, -1}.
    bValue[0] = iMin;
    bValue[1] = iHour;
    return bValue;
  }
  //////////////////////////////////////////////////////////////////////////////////////////////
  // Data Table methods
  //////////////////////////////////////////////////////////////////////////////////////////////
  public static int[] EXPECTED_POC_TBL_TYPES = {14, 15, 16, 18};

  //////////////////////////////////////////////////////////////////////////////////////////////
  public static int getDataTableType(CcnResponseMessage rsp) throws CcnException
  //////////////////////////////////////////////////////////////////////////////////////////////
  {
    // The table type comes from the message itself, not from the response data bytes.
    checkTableType(rsp.getTableType(), EXPECTED_POC_TBL_TYPES);
    // The block number is a signed byte read from data index 2.
    int blockNo = parseBlockNo(rsp);
    if (6 == blockNo)
    {
      // Example: buf[3] = 0x01 and buf[4] = 0x02 combine to 0x0102 = 258. Masking with 0xff keeps
      // bytes of 0x80 and above from sign-extending.
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      // 16 bit big endian value
      return(( (buf[3] & 0xff) << 8 | (buf[4] & 0xff) ) & 0xffff);
    }
    else
      throw new CcnException(6488167, "PocTable - Need block 6 to getDataTableType");

  }
  //////////////////////////////////////////////////////////////////////////////////////////////
  public static int getDataTableBlock(CcnResponseMessage rsp) throws CcnException
  //////////////////////////////////////////////////////////////////////////////////////////////
  {
    checkTableType(rsp.getTableType(), EXPECTED_POC_TBL_TYPES);
    int blockNo = parseBlockNo(rsp);
    if (6 == blockNo)
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      // Data byte 5 is returned unsigned, in the range 0..255.
      return (buf[5] & 0xff);
    }
    else
      throw new CcnException(6488167, "PocTable - Need block 6 to getDataTableBlock");

  }

  //////////////////////////////////////////////////////////////////////////////////////////////
  public static int getDataTableStrBlock(CcnResponseMessage rsp) throws CcnException
  //////////////////////////////////////////////////////////////////////////////////////////////
  {
    checkTableType(rsp.getTableType(), EXPECTED_POC_TBL_TYPES);
    int blockNo = parseBlockNo(rsp);
    if (6 == blockNo)
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      // Same block-6 guard as above, but this returns data byte 8, unsigned.
      return (buf[8] & 0xff);
    }
    else
      throw new CcnException(6488167, "PocTable - Need block 6 to getDataTableBlock");

  }

  //////////////////////////////////////////////////////////////////////////////////////////////
  public static int getDataTableEndBlock(CcnResponseMessage rsp) throws CcnException
  //////////////////////////////////////////////////////////////////////////////////////////////
  {
    checkTableType(rsp.getTableType(), EXPECTED_POC_TBL_TYPES);
    int blockNo = parseBlockNo(rsp);
    if (6 == blockNo)
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      // Same block-6 guard as above, but this returns data byte 9, unsigned.
      return (buf[9] & 0xff);
    }
    else
      throw new CcnException(6488167, "PocTable - Need block 6 to getDataTableBlock");

  }

}
