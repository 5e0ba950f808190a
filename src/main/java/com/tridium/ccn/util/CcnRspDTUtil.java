/*
 * Decodes date and time fields from DT table responses (type 33) and interprets unsolicited
 * write-table messages (command 12). Each response accessor checks the table type, then the block
 * number from parseBlockNo, then reads fixed byte offsets of the response data. The time block
 * gives hour, minute and holiday/DST flag bits, and the date block gives day, month and year. Two
 * shared table definitions address blocks 2 and 3 at the broadcast address and bus. Each
 * unsolicited helper first requires command 12, then reads table number, name, type, instance or
 * block at offsets shifted back by FIRST_BYTE_OFFSET.
 */
package com.tridium.ccn.util;

import com.tridium.ccn.exceptions.CcnException;
import com.tridium.ccn.messages.CcnMessageConst;
import com.tridium.ccn.messages.CcnResponseMessage;
import com.tridium.platCcn.CcnTableDef;
import com.tridium.platCcn.CcnUnsolicitedMsg;

import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;

/**
 * CcnRspDTUtil is a utility class for extracting the 
 * CCN specific response data from the diff. table responses
 * 
 *
 */
public abstract class CcnRspDTUtil extends CcnRspTableUtil
{

  /**
   * Every response accessor compares the response's table type with this value and throws
   * wrongTableException on a mismatch.
   */
  public static int EXPECT_TBL_TYPE = 33; // DT
  public static byte TIME_BLOCK = 2;
  public static byte DATE_BLOCK = 3;

  public static byte DATE_TIME_PID = 35;

  /**
   * Offsets into a time-block response. The byte at HOLIDAY_DOW_POSITION holds flag bits: 0x10
   * means tomorrow is a holiday, 0x20 today, 0x40 DST off and 0x80 DST on.
   */
  public static int HOUR_POSITION = 3;
  public static int MINUTE_POSITION = 4;
  public static int HOLIDAY_DOW_POSITION = 5;

  /**
   * The date block reuses offsets 3 to 5, because a response carries only one block.
   */
  public static final int DAY_POSITION = 3;
  public static final int MONTH_POSITION = 4;
  public static final int YEAR_POSITION = 5;

  public static final byte DATE_TIME_BROADCAST_ADDR = (byte) 0xf1;
  public static final byte DATE_TIME_BROADCAST_BUS = (byte) 0xf1;

  public static final byte TIME_DATA_SIZE = 3;
  public static final byte DATE_DATA_SIZE = 3;
  public static final byte NO_HOLIDAY_FLAGS = 0;

  /**
   * for wrong table exceptions.
   */
  private static CcnException wrongTableException()
  {
    // This error code marks a wrong table type; a wrong block number uses 6488167 instead.
    return new CcnException(6488168, "Method needs table " + EXPECT_TBL_TYPE
      + ".");
  } //end private wrongTableException


  /**
   * get the hour of the day from the time block.
   */
  private static int getHour(CcnResponseMessage rsp)
          throws CcnException
  {
    byte[] buf = rsp.getResponseBuffer().getResponseData();
    return buf[HOUR_POSITION];
  }//end getHour

  /**
   * get the minute of the hour from the time block.
   */
  private static int getMinute(CcnResponseMessage rsp)
          throws CcnException
  {
    byte[] buf = rsp.getResponseBuffer().getResponseData();
    return buf[MINUTE_POSITION];
  }//end getMinute



  /**
   * Only the hour and minute are meaningful here; the date part is fixed at year 0, month index 0,
   * day 1, with seconds 0. For example, bytes 14 and 30 give 14:30 on that placeholder date.
   */
  public static BAbsTime getDsTime(CcnResponseMessage rsp)
          throws CcnException
  {
    //check the table type
    if (rsp.getTableType() != EXPECT_TBL_TYPE)
      throw wrongTableException();

    if (TIME_BLOCK == parseBlockNo(rsp))
      return BAbsTime.make(0, BMonth.make(0), 1, getHour(rsp), getMinute(rsp), 0);
    else throw new CcnException(6488167, "Need block " + TIME_BLOCK
      + " to getHour");
  }//end getDsTime

  /**
   * determine whether tomorrow is a holiday.
   * @return true if it is; false otherwise.
   */
  public boolean isTommorowHoliday(CcnResponseMessage rsp)
          throws CcnException
  {
    //check the table type
    if (rsp.getTableType() != EXPECT_TBL_TYPE)
      throw wrongTableException();

    if (TIME_BLOCK == parseBlockNo(rsp))
    {
      // The mask leaves 0 or 16, so a flag byte of 0x30 makes both this test and isTodayHoliday
      // true.
      return (rsp.getResponseBuffer().getResponseData()[HOLIDAY_DOW_POSITION]
        & 0x10) > 0;
    }
    else throw new CcnException(6488167, "Need block " + TIME_BLOCK
      + " to determine isTommorowHoliday");


  }//end isTommorowHoliday

  /**
   * determine whether today is a holiday.
   * @return true if it is; false otherwise.
   */
  public boolean isTodayHoliday(CcnResponseMessage rsp)
          throws CcnException
  {
    //check the table type
    if (rsp.getTableType() != EXPECT_TBL_TYPE)
      throw wrongTableException();

    if (TIME_BLOCK == parseBlockNo(rsp))
    {
      return (rsp.getResponseBuffer().getResponseData()[HOLIDAY_DOW_POSITION]
        & 0x20) > 0;
    }
    else throw new CcnException(6488167, "Need block " + TIME_BLOCK
      + " to determine isTodayHoliday");


  }//end isTodayHoliday

  /**
   * is daylight savings time on.
   * @return true if it is; false otherwise.
   */
  public boolean isDaylightSavingsTimeOn(CcnResponseMessage rsp)
          throws CcnException
  {
    //check the table type
    if (rsp.getTableType() != EXPECT_TBL_TYPE)
      throw wrongTableException();

    if (TIME_BLOCK == parseBlockNo(rsp))
    {
      // The byte is sign-extended when promoted to int, but masking with 0x80 still leaves 0 or
      // 128, so a negative byte tests true.
      return (rsp.getResponseBuffer().getResponseData()[HOLIDAY_DOW_POSITION]
        & 0x80) > 0;
    }
    else throw new CcnException(6488167, "Need block " + TIME_BLOCK
      + " to determine isDaylightSavingsTimeOn");


  }//end isDaylightSavingsTimeOn


  /**
   * is daylight savings time off.
   * @return true if it is; false otherwise.
   */
  public boolean isDaylightSavingsTimeOff(CcnResponseMessage rsp)
          throws CcnException
  {
    //check the table type
    if (rsp.getTableType() != EXPECT_TBL_TYPE)
      throw wrongTableException();

    if (TIME_BLOCK == parseBlockNo(rsp))
    {
      return (rsp.getResponseBuffer().getResponseData()[HOLIDAY_DOW_POSITION]
        & 0x40) > 0;
    }
    else throw new CcnException(6488167, "Need block " + TIME_BLOCK
      + " to determine isDaylightSavingsTimeOff");


  }//end isDaylightSavingsTimeOff


  /**
   * For example, date bytes 15, 6 and 24 become year 2024, BMonth index 5 (June) and day 15.
   */
  public static BAbsTime getDsDate(CcnResponseMessage rsp)
          throws CcnException
  {
    //check the table type
    if (rsp.getTableType() != EXPECT_TBL_TYPE)
      throw wrongTableException();

    if (DATE_BLOCK == parseBlockNo(rsp))
      return BAbsTime.make(getYear(rsp), BMonth.make(getMonth(rsp)), getDay(rsp));
    else throw new CcnException(6488167, "Need block " + DATE_BLOCK
      + " to getDsDate");

  }//end getDsDate


  /**
   * get the day of the month from the date block.
   */
  private static int getDay(CcnResponseMessage rsp)
          throws CcnException
  {
    byte[] buf = rsp.getResponseBuffer().getResponseData();
    // Same offset as DAY_POSITION, written as a literal.
    return buf[3];
  }//end getDay


  /**
   * get the month of the current Year.
   */
  private static int getMonth(CcnResponseMessage rsp)
          throws CcnException
  {
    byte[] buf = rsp.getResponseBuffer().getResponseData();
    // The wire month is 1-based, while BMonth.make takes a zero-based index, so 1 (January)
    // becomes 0.
    return buf[4] - 1;
  }//end getMonth


  /**
   * get the current year.
   */
  private static int getYear(CcnResponseMessage rsp)
          throws CcnException
  {
    byte[] buf = rsp.getResponseBuffer().getResponseData();
    // The wire carries the year as an offset from 2000.
    return 2000 + buf[5];
  }//end getYear

  /**
   * Definition for writing the time block of DT table instance 1, starting at field index 3, to
   * the broadcast address and bus with PID 35.
   */
  private static final CcnTableDef WRITE_DT_TABLE_TIME_BLOCK =
    new CcnTableDef(
    DATE_TIME_BROADCAST_ADDR,
    DATE_TIME_BROADCAST_BUS,
    CcnMessageConst.NO_TABLE_NAME,
    (short) 33,            // DT
    (byte) 1,              // tbl_inst
    TIME_BLOCK,
    (byte) 3,              // fldIndex
    DATE_TIME_PID);

  private static final CcnTableDef WRITE_DT_TABLE_DATE_BLOCK =
    new CcnTableDef(
    DATE_TIME_BROADCAST_ADDR,
    DATE_TIME_BROADCAST_BUS,
    CcnMessageConst.NO_TABLE_NAME,
    (short) 33,            // DT
    (byte) 1,              // tbl_inst
    DATE_BLOCK,
    (byte) 3,              // fldIndex
    DATE_TIME_PID);

  /**
   * Returns the one shared static instance, so every caller gets the same object.
   */
  public static CcnTableDef getDefTimeBlock()
  {
    return WRITE_DT_TABLE_TIME_BLOCK;
  }

  public static CcnTableDef getDefDateBlock()
  {
    return WRITE_DT_TABLE_DATE_BLOCK;
  }

  /**
   * True when benchMark lies in the range (earlier, later]. For example, earlier 9:59 and later
   * 10:00 with benchMark 10:00 gives true. If earlier already equals benchMark, the result is
   * false, so one crossing is reported once.
   */
  public static boolean timeJustPassed(BAbsTime benchMark, BAbsTime earlier, BAbsTime later)
  {
    return earlier.isBefore(benchMark) &&
            (later.isAfter(benchMark) || later.timeEquals(benchMark));
  }

  /**
   * Compares hour fields only. For example, earlier 9:58 and later 10:02 with benchMark 10 gives
   * true, but a later poll that is still inside hour 10 gives false.
   */
  public static boolean hourJustPassed(int benchMark, BAbsTime earlier, BAbsTime later)
  {
    return later.getHour() == benchMark && earlier.getHour() != benchMark;
  }

  /**
   * Raw message positions 8 to 13 are shifted down by 8 to index getData(): table number at 0 and
   * 1, block at 2, name from 3 for 8 bytes, type at 3, instance at 5. Name and type share offset
   * 3; the table number decides which applies (0 for name, 0xffff for type and instance).
   */
  private static int FIRST_BYTE_OFFSET = 8;
  private static int TABLE_NUMBER_MSB_LOCATION = 8 -
          FIRST_BYTE_OFFSET;
  private static int TABLE_NUMBER_LSB_LOCATION = 9 -
          FIRST_BYTE_OFFSET;
  private static int TABLE_BLOCK_LOCATION = 10 -
          FIRST_BYTE_OFFSET;
  private static int TABLE_NAME_LOCATION = 11 -
          FIRST_BYTE_OFFSET;
  private static int TABLE_NAME_LENGTH = 8;
  private static int TABLE_TYPE_LOCATION_MSB = 11 -
          FIRST_BYTE_OFFSET;
  private static int TABLE_INST_LOCATION = 13 -
          FIRST_BYTE_OFFSET;

  /**
   * Compared exactly against the 8 bytes read at the name offset.
   */
  private static String BROADCAST_TABLE_NAME = "BROCASTS";
  private static int BROADCAST_TABLE_TYPE = 614;
  private static int BROADCAST_TABLE_BLOCK = 2;


  public static int getUnsolicitedTableNumber(CcnUnsolicitedMsg unsolMsg)
          throws CcnException
  {
    verifyWriteTableReq(unsolMsg);
    // Builds an unsigned big-endian 16-bit value; bytes 0xff, 0xff give 65535, which selects the
    // type/instance form.
    return 0x0000ffff &
            (((unsolMsg.getData()[TABLE_NUMBER_MSB_LOCATION] & 0xff) << 8) |
            (unsolMsg.getData()[TABLE_NUMBER_LSB_LOCATION] & 0xff));
  }

  private static void verifyWriteTableReq(CcnUnsolicitedMsg unsolMsg)
          throws CcnException
  {
    // Command 12 is the only accepted command; any other throws code 6488170.
    if (unsolMsg.getCommand() == 12)
      return;
    throw new CcnException(6488170, "Need command 12");
  }

  public static String getUnsolicitedTableName(CcnUnsolicitedMsg unsolMsg)
          throws CcnException
  {
    //these fields should only be present if we're talking table 0
    if (getUnsolicitedTableNumber(unsolMsg) == 0x00)
    {
      // The name bytes are decoded with the platform default charset.
      return new String(
              unsolMsg.getData(),
              TABLE_NAME_LOCATION,
              TABLE_NAME_LENGTH);
    }
    else
    {
      // Null for non-zero table numbers, which makes isWriteToBroadcastTableByName return false.
      return (null);
    }
  }

  public static int getUnsolicitedTableType(CcnUnsolicitedMsg unsolMsg)
          throws CcnException
  {
    if (getUnsolicitedTableNumber(unsolMsg) == 0x0000ffff)
    {
      // Reads the two bytes starting at offset 3 as the table type.
      return ByteArrayUtil.readShort(unsolMsg.getData(), TABLE_TYPE_LOCATION_MSB);
    }
    else
    {
      // -1 means no type field is present; it can never match BROADCAST_TABLE_TYPE.
      return (-1);
    }
  }

  public static int getUnsolicitedTableInst(CcnUnsolicitedMsg unsolMsg)
          throws CcnException
  {
    if (getUnsolicitedTableNumber(unsolMsg) == 0x0000ffff)
    {
      return (0x000000ff & (unsolMsg.getData()[TABLE_INST_LOCATION]));
    }
    else
    {
      return (-1);
    }
  }

  public static int getUnsolicitedTableBlock(CcnUnsolicitedMsg unsolMsg)
          throws CcnException
  {
    verifyWriteTableReq(unsolMsg);
    // The block byte is read whatever the table number's form.
    return (0x000000ff & (unsolMsg.getData()[TABLE_BLOCK_LOCATION]));
  }

  public static boolean isWriteToBroadcastTableByName(CcnUnsolicitedMsg unsolMsg)
          throws CcnException
  {
    // Calling equals on the constant tolerates the null name returned for non-zero table numbers.
    return (BROADCAST_TABLE_NAME.equals(getUnsolicitedTableName(unsolMsg)));
  }

  public static boolean isWriteToBroadcastTableByType_Inst(CcnUnsolicitedMsg unsolMsg)
          throws CcnException
  {
    // Short-circuit evaluation reads the block only after the type matches 614; the -1 returned
    // for other table numbers fails the first test.
    return (getUnsolicitedTableType(unsolMsg) == BROADCAST_TABLE_TYPE &&
            getUnsolicitedTableBlock(unsolMsg) == BROADCAST_TABLE_BLOCK);
  }


}//end class CcnRspDTUtil
