package com.tridium.ccn.util;

import com.tridium.ccn.enums.BCcnTableGroupTypeEnum;
import com.tridium.ccn.exceptions.CcnException;
import com.tridium.ccn.messages.CcnMessageConst;
import com.tridium.ccn.messages.CcnResponseMessage;

//////////////////////////////////////////////////////////////////////////////////////////////
// CcnRspTableUtil
//////////////////////////////////////////////////////////////////////////////////////////////
  /**
   * Used to analyze a response to a table command (like read block).
   */
public abstract class CcnRspTableUtil implements CcnErrorCodes, CcnMessageConst
{
  /**
   * These are offsets into the response data, not into the full frame.
   */
  protected static final int BLOCK_NO_LOCATION = 2;
  protected static final int TBL_NBR_HI = 0;
  protected static final int TBL_NBR_LO = 1;
  protected static final int REJECT_STATUS_LOCATION = 0;

  //////////////////////////////////////////////////////////////////////////////
  /**
   * Get the table number parsed from the response buffer.
   * Gets bytes 0 & 1 from the response buffer.
   * @param rsp The response message containing the response
   * @return Table number, parsed from the response buffer.
   */
  public static int parseTableNo(CcnResponseMessage rsp) throws CcnException
  //////////////////////////////////////////////////////////////////////////////
  {
    int tableNbr;

    // Only an ACK reply (command 6) carries a table number; every other command throws.
    if (rsp.getResponseBuffer().getResponseCommand() == 6)
    {
      byte[] rData = rsp.getResponseBuffer().getResponseData();
      
      // table number is 16 bit unsigned integer, big endian
      tableNbr = (((rData[TBL_NBR_HI] & 0xff) << 8) | (rData[TBL_NBR_LO] & 0xff)) & 0xFFFF;
      
      return (tableNbr);
    }
    else
      throw new CcnException(6488166,
       "Cannot parse table number because the read block reply was not an ACK (command 6)");
  }

  //////////////////////////////////////////////////////////////////////////////
  /**
   * Get the block number parsed from the response buffer.
   * Gets byte 2 from the response buffer.
   * @param rsp The response message containing the response
   * @return Block number, parsed from the response buffer.
   */
  public static int parseBlockNo(CcnResponseMessage rsp)
  //////////////////////////////////////////////////////////////////////////////
  {
    // This byte is not masked, so block numbers above 127 come back negative. The ACK command is
    // not checked here.
    return rsp.getResponseBuffer().getResponseData()[BLOCK_NO_LOCATION];
  }

  //////////////////////////////////////////////////////////////////////////////
  /**
   * Get the reject status.
   * <p>If this is a rejection notice the reject status is data byte 0,
   * else an CcnException is thrown.
   * @param rsp The response message containing the response
   * @return The rejection status number.
   * @exception CcnException if the ack code is not a rejection notice
   */
  public static int parseRejectStatus(CcnResponseMessage rsp)
    throws CcnException
  //////////////////////////////////////////////////////////////////////////////
  {
    // Command 21 marks a rejection notice, and only then is byte 0 read as the status. The byte is
    // signed.
    if (rsp.getResponseBuffer().getResponseCommand() == 21)
      return rsp.getResponseBuffer().getResponseData()[REJECT_STATUS_LOCATION];
    else
      throw new CcnException(6488166,
        "Cannot parse rejection status because the read block reply was not a rejection notice (command 15)");
  }

  //////////////////////////////////////////////////////////////////////////////
  /**
   * Get the table type.
   * @param rsp The response message containing the response
   * @return Table type
   */
  public static int getTableType(CcnResponseMessage rsp)
    throws CcnException
  //////////////////////////////////////////////////////////////////////////////
  {
    // The table type stored on the message is compared with the one parsed from block 1, and a
    // mismatch throws.
    int reqTableType = rsp.getTableType();
    int blockNo = parseBlockNo(rsp);
    int rspTableType;

    if (blockNo == 1)
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      // 16 bit big endian value
      rspTableType = (( (buf[3] & 0xff) << 8 | (buf[4] & 0xff) ) & 0xffff);

      if (rspTableType == reqTableType)
        return rspTableType;
      else
        throw new CcnException(6488169,
          "Response tableType does not match request tableType");
    }
    else
      throw new CcnException(6488167,
       "Need block 1 to getTableType");
  }

//////////////////////////////////////////////////////////////////////////////
  /**
   * Get the table name.
   * @param rsp The response message to parse
   * @return table name
   */
  public static String getTableName(CcnResponseMessage rsp)
    throws CcnException
//////////////////////////////////////////////////////////////////////////////
  {
    int blockNo = parseBlockNo(rsp);

    if (blockNo == 1)
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      // 8 byte string
      return (new String(getSubByteArray(buf, 5, 8)));
    }
    else
      throw new CcnException(6488167,
       "Need block 1 to getTableName");
  }

//////////////////////////////////////////////////////////////////////////////
/**
* Get the table name.
* @param rsp The response message to parse
* @return table name
*/
  public static String getFIDTableName(CcnResponseMessage rsp)
    throws CcnException
//////////////////////////////////////////////////////////////////////////////
  {
    int blockNo = parseBlockNo(rsp);

    if (blockNo == 1)
     {
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      // 8 byte string
      return (new String(getSubByteArray(buf, 3, 8)));
    }
    else
      throw new CcnException(6488167,
       "Need block 1 to getTableName");


   }

//////////////////////////////////////////////////////////////////////////////
  /**
   * Get the block count.
   * @param rsp The response message to parse
   * @return block count
   */
  public static byte getBlockCount(CcnResponseMessage rsp)
    throws CcnException
//////////////////////////////////////////////////////////////////////////////
  {
    int blockNo = parseBlockNo(rsp);

    if (blockNo == 1)
    {
      // get byte #15 of buf
      byte[] buf = rsp.getResponseBuffer().getResponseData();

      // The count is returned as a signed byte, so values above 127 come back negative.
      return (buf[15]);
    }
    else
      throw new CcnException(6488167,
       "Need block 1 to getBlockCount");
  }

  //////////////////////////////////////////////////////////////////////////////
  /**
   * Get the block access rights.
   * @param rsp The response message to parse
   *        blockNum  The number of the specific block
   * @return block access rights
   */
  public static byte getBlockAccessRights(CcnResponseMessage rsp, int blockNum)
    throws CcnException
//////////////////////////////////////////////////////////////////////////////
  {
    int blockNo = parseBlockNo(rsp);

    if (blockNo == 1)
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();

      // offset starts at 16 and blocks start at 1 so
      // for block 1 read off of block 2 - i.e. byte #17, 18
      return (buf[16 + 2*(blockNum-1) + 1]);
    }
    else
      throw new CcnException(6488167,
       "Need block 1 to getBlockAccessRights");
  }

  //////////////////////////////////////////////////////////////////////////////
  /**
   * Get the point count.
   * @param rsp The response message to parse
   * @return point count
   */
  public static int getPointCount(CcnResponseMessage rsp)
    throws CcnException
//////////////////////////////////////////////////////////////////////////////
  {
    int blockNo = parseBlockNo(rsp);

    if (blockNo == 1)
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();

      // sizes of blocks 2, 3 and 4; 12 bytes per point
      int block2Size = buf[18] & 0xff;
      int block3Size = buf[20] & 0xff;
      int block4Size = buf[22] & 0xff;
      // The point count is the combined byte size of blocks 2 to 4 divided by 12, truncated. For
      // example, sizes 24, 36 and 12 give 72/12 = 6.
      return ((block2Size + block3Size + block4Size) / 12);
    }
    else
      throw new CcnException(6488167,
       "Need block 1 to getPointCount");
  }

  /////////////////////////////////////////////////////////////////////////////
  public static boolean compareFloatValues(float _float1, float _float2)
  ////////////////////////////////////////////////////////////////////////////
  {
    // Values match if they differ by less than 1.0, or by no more than 0.5% of their sum. For
    // example, 1000 and 1008 differ by 8, the tolerance is 2008/200 = 10.04, so they match.
    float difference = Math.abs(_float1 - _float2);

    // first check if lower than 1.0
    if(difference < 1.0f)
      return true;

    // check against div by 200
    float tolerance = (_float1 + _float2) / 200.0f;

    if(difference <= tolerance)
      return true;

    return false;
  } // end method compareFloatValues

  //////////////////////////////////////////////////////////////////////////////
  public static String getTableTypeString(int tableType)
  //////////////////////////////////////////////////////////////////////////////
  {
    // Any type not listed here maps to Generic.
    if (tableType==1281) return BCcnTableGroupTypeEnum.StatusDisplay.getTag();
    else if (tableType==1284) return BCcnTableGroupTypeEnum.SetPoints.getTag();
    else if (tableType==1283) return BCcnTableGroupTypeEnum.TimeSchedules.getTag();
    else if (tableType==1285) return BCcnTableGroupTypeEnum.Holiday.getTag();
    else return BCcnTableGroupTypeEnum.Generic.getTag();
  }


//////////////////////////////////////////////////////////////////////////////////////////////
// private/public static methods
//////////////////////////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////////////////////
  protected static byte[] getSubByteArray(byte[] buf, int start, int num)
  //////////////////////////////////////////////////////////////////////////////////////////////
  {
    byte[] ba = new byte[num];

    // The caller must ensure that start+num does not exceed buf.length, otherwise this throws
    // ArrayIndexOutOfBoundsException.
    for (int i=0; i<num; i++)
      ba[i] = buf[i+start];

    return ba;
  }

  //////////////////////////////////////////////////////////////////////////////////////////////
  protected static boolean isTableType(int tableType, int[] expectedTableTypes)
  //////////////////////////////////////////////////////////////////////////////////////////////
  {
    for (int i=0; i < expectedTableTypes.length; i++)
    {
      if ( tableType == expectedTableTypes[i]) return true;
    }
    return false;
  }
  //////////////////////////////////////////////////////////////////////////////////////////////
  protected static void checkTableType(int tableType, int[] expectedTableTypes) throws CcnException 
  //////////////////////////////////////////////////////////////////////////////////////////////
  {
    for (int i=0; i < expectedTableTypes.length; i++)
    {
      if ( tableType == expectedTableTypes[i]) return;
    }
    // The exception is built but not thrown, so this method always returns normally.
    new CcnException(6488168,
      "Unexpected tableType is " + tableType + " expectedTableTypes are " + expectedTableTypes);
  }

} // end class
