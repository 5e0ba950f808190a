/*
 * Decodes device-table (type 32) responses into the device name, baud rates, descriptive text and
 * identification fields. Each reader gets the block from parseBlockNo and reads fixed offsets in
 * the response data, throwing CcnException that names the needed block when the block differs.
 * Only getDevName and getPICType also check the table type, so the other readers need callers to
 * pass a device-table response. Block 3 holds two 16-bit baud rates, block 4 a run of fixed-width
 * text fields, and block 6 single-byte identifiers.
 */
package com.tridium.ccn.util;

import com.tridium.ccn.exceptions.CcnException;
import com.tridium.ccn.messages.CcnResponseMessage;

/**
 * CcnRspDevUtil is a utility class for extracting the
 * CCN specific response data from the Device table responses
 *
 */
public final class CcnRspDevUtil extends CcnRspTableUtil
        implements CcnErrorCodes
{

  /**
   * for wrong table exceptions.
   */
  private static CcnException wrongTableException()
  {
    return new CcnException(6488168, "Method needs table " +
            EXPECTED_DEV_TBL_TYPE + ".");
  } //end private wrongTableException

  /**
   * Table type checked by getDevName and getPICType.
   */
  public static int EXPECTED_DEV_TBL_TYPE = 32;

  public static String getDevName(CcnResponseMessage rsp)
          throws CcnException
  {
    //check the table type
    if (rsp.getTableType() != EXPECTED_DEV_TBL_TYPE)
      throw wrongTableException();

    // Name extraction is left to the inherited getTableName; this method adds only the type check.
    return getTableName(rsp);
  } //end getDevName

  public static int getPrimaryBaudRate(CcnResponseMessage rsp)
          throws CcnException
  {
    int blockNo = parseBlockNo(rsp);

    if (3 == blockNo)
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();

      // Bytes 3 and 4 form an unsigned big-endian value; for example, 0x25 0x80 gives 9600.
      return ((((buf[3] & 0xff) <<
              8) | (buf[4] & 0xff))
              & 0xffff);
    }
    else
      throw new CcnException(6488167, "Device Table - Need block 3" +
              " to getPrimaryBaudRate");

  } //end getPrimaryBaudRate

  public static int getSecondaryBaudRate(CcnResponseMessage rsp)
          throws CcnException
  {
    int blockNo = parseBlockNo(rsp);

    if (3 == blockNo)
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();

      // Same layout as the primary rate, taken from bytes 5 and 6.
      return ((((buf[5] & 0xff
      ) << 8) | (buf[6] & 0xff))
              & 0xffff);
    }
    else
      throw new CcnException(6488167, "Device Table - Need block 3" +
              " to getSecondaryBaudRate");

  } //end getSecondaryBaudRate

  public static String getDevDesc(CcnResponseMessage rsp)
          throws CcnException
  {
    int blockNo = parseBlockNo(rsp);

    // Block 4 text fields lie end to end from offset 3: description 24 bytes, location 24 at 27,
    // software part 16 at 51, model 20 at 67, serial 12 at 87 and reference 24 at 99. Changing one
    // width shifts every later offset.
    if (4 == blockNo)
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      // Bytes become text through the platform default charset without trimming, so any padding
      // bytes stay in the result.
      return new String(getSubByteArray(buf, 3, 24));
    }
    else
      throw new CcnException(6488167, "Device Table - Need block 4"
        + " to getDevDesc");
  } //end getDevDesc

  public static String getLocDesc(CcnResponseMessage rsp)
          throws CcnException
  {
    int blockNo = parseBlockNo(rsp);

    if (4 == blockNo)
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      return new String(getSubByteArray(buf,
              27, 24));
    }
    else
      throw new CcnException(6488167, "Device Table - Need block 4"
        + " to getLocDesc");

  } //end getLocDesc

  public static String getSwPartNum(CcnResponseMessage rsp)
          throws CcnException
  {
    int blockNo = parseBlockNo(rsp);

    if (4 == blockNo)
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      return new String(getSubByteArray(buf,
              51, 16));
    }
    else
      throw new CcnException(6488167, "Device Table - Need block 4"
        + " to getSwPartNum");

  } //end getSwPartNum

  public static String getModelNum(CcnResponseMessage rsp)
          throws CcnException
  {
    int blockNo = parseBlockNo(rsp);

    if (4 == blockNo)
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      return new String(getSubByteArray(buf,
              67, 20));
    }
    else
      throw new CcnException(6488167, "Device Table - Need block 4"
        + " to getModelNum");

  } //end getModelNum

  public static String getSerialNum(CcnResponseMessage rsp)
          throws CcnException
  {
    int blockNo = parseBlockNo(rsp);

    if (4 == blockNo)
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      return new String(getSubByteArray(buf,
              87, 12));
    }
    else
      throw new CcnException(6488167, "Device Table - Need block 4"
        + " to getSerialNum");

  } //end getSerialNum

  public static String getReferenceNum(CcnResponseMessage rsp)
          throws CcnException
  {
    int blockNo = parseBlockNo(rsp);

    if (4 == blockNo)
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      return new String(getSubByteArray(buf,
              99, 24));
    }
    else
      throw new CcnException(6488167, "Device Table - Need block 4"
        + " to getReferenceNum");

  } //end getReferenceNum

  public static String getPlatformId(CcnResponseMessage rsp)
          throws CcnException
  {
    int blockNo = parseBlockNo(rsp);

    // Block 6 packs identifiers from offset 3: platform id, executive version, type number at 5,
    // two type characters at 6 and 7, then the application version at 8.
    if (6 == blockNo)
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      // The single byte becomes one character of text, not its decimal value; getPICType, by
      // contrast, formats byte 5 as a number.
      return new String(getSubByteArray(buf,
              3, 1));
    }
    else
      throw new CcnException(6488167, "Device Table - Need block 6"
        + " to getPlatformId");

  } //end getPlatformId

  public static String getPICExecSWVerNum(CcnResponseMessage rsp)
          throws CcnException
  {
    int blockNo = parseBlockNo(rsp);

    if (6 == blockNo)
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      return new String(getSubByteArray(buf,
              4, 1));
    }
    else
      throw new CcnException(6488167, "Device Table - Need block 6"
        + " to getPICExecSWVerNum");

  } //end getPICExecSWVerNum

  public static String getPICType(CcnResponseMessage rsp)
          throws CcnException
  {
    //check the table type
    if (rsp.getTableType() != EXPECTED_DEV_TBL_TYPE)
      throw wrongTableException();

    int blockNo = parseBlockNo(rsp);

    if (6 == blockNo)
    {
      int iData;
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      // Java bytes are signed, so 0xC8 arrives as -56 and the next step restores 200.
      iData = buf[5];

      if (iData < 0)
        iData = 256 + iData; //convert to unsigned byte

      // Appends bytes 6 and 7 as characters; for example, 200 followed by "AB" gives "200AB".
      return new String("" + Integer.toString(iData) +
              new String(getSubByteArray(buf,
              6, 2)));
    }
    else
      throw new CcnException(6488167, "Device Table - Need block 6"
        + " to getPICType");

  } //end getPICType

  public static String getPICApplSwVerNum(CcnResponseMessage rsp)
          throws CcnException
  {
    int blockNo = parseBlockNo(rsp);

    if (6 == blockNo)
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();

      byte[] temp = getSubByteArray(buf, 8, 1);

      // Splits one byte into tens and units, so 23 becomes "2.3" and 7 becomes "0.7".
      return (Integer.toString(temp[0] / 10)) + "." +
              (Integer.toString(temp[0] % 10));

    }
    else
      throw new CcnException(6488167, "Device Table - Need block 6"
        + " to getPICApplSwVerNum");

  } //end getPICApplSwVerNum

} //end class CcnRspDevUtil
