package com.tridium.ccn.messages;

import com.tridium.ccn.util.AsynchronousRequest;
import com.tridium.ccn.util.CcnRspDTUtil;

import javax.baja.log.Log;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Clock;

/**
 * A CcnBroadcastDateTimeRequest sends the current time, and optionally
 * the current date, to the CCN network.
 *
 */
public class CcnBroadcastDateTimeRequest implements AsynchronousRequest
{
  /**
   * 0xF1 as both address and bus targets the date/time broadcast, not one device.
   */
  public static final byte DATE_TIME_BROADCAST_ADDR = (byte)0xF1;
  public static final byte DATE_TIME_BROADCAST_BUS  = (byte)0xF1;


  public static final byte  HOLIDAY_FLAGS = 0;

  /**
   * Constructor which stores the CCN Asynchronous Request handler.
   */
  public CcnBroadcastDateTimeRequest(CcnAsyncRequest newCcnAsyncReq, boolean shouldSyncDate)
  {
    ccnMessageLog.trace("CcnBroadcastDateTimeRequest invoked..." + 
                    BAbsTime.now() + "::Clock is::" + Clock.time());

    //Set instance of request handler
    ccnAsyncReq = newCcnAsyncReq;
    this.shouldSyncDate	=	shouldSyncDate; 
  }

  /**
   * Executes the broadcast message by sending the new time, and the date if requested.
   */
  @Override
  public void execute()
  {
    // The time is captured when the request executes, so a late execute still sends the current
    // time and date.
    currentDateTime = Clock.time();
    syncTime();
    // Time is sent before date; each write is sent and waited on in turn.
    if( shouldSyncDate )
    	syncDate();    
  }

  /**
   * Builds a new message using the refreshed time, and sends it.
   */
  private void syncTime()
  {
    ccnAsyncReq.sendAsyncRequest(
      new CcnWriteTableRequest(
                               CcnRspDTUtil.getDefTimeBlock(),
                               getSyncTimeData()));
  }

  /**
   * Syncs the system's date with the CCN network.
   */
  private void syncDate()
  {
    ccnAsyncReq.sendAsyncRequest(
      new CcnWriteTableRequest(
                               CcnRspDTUtil.getDefDateBlock(),
                               getSyncDateData()));
  }

  /**
   * Retreives the current date from the system's time for the CCN network.
   * @return The date information used to send to the CCN network.
   */
  private byte[] getSyncDateData()
  {
    byte[] dateBlock    = new byte[3];

    dateBlock[0] = (byte) currentDateTime.getDay();                             //day
    dateBlock[1] = (byte) currentDateTime.getMonth().getMonthOfYear();          //month
    // Only two year digits are sent, e.g. year 2024 gives 24.
    dateBlock[2] = (byte) (currentDateTime.getYear() % 100);                    //last two digits of year

    return dateBlock;
  }

  /**
   * Retreives the current time from the system's time for the CCN network.
   * @return The time information used to send to the CCN network.
   */
  private byte[] getSyncTimeData()
  {
    byte[] timeBlock    = new byte[3];

    timeBlock[0] = (byte) currentDateTime.getHour();
    timeBlock[1] = (byte) currentDateTime.getMinute();
    // With no holiday flags the byte holds only the day of week.
    timeBlock[2] = (byte) (HOLIDAY_FLAGS | getCcnDayOfWeek());

    return timeBlock;
  }

  /**
   * Calculates the CCN's Day Of Week and returns it.
   * @return The Day of week.
   */
  private byte getCcnDayOfWeek()
  {
    int javaDayOfWeek   = (byte) currentDateTime.getWeekday().getOrdinal();
    // Sunday is mapped from ordinal 0 to 7, so CCN days run 1 for Monday to 7 for Sunday.
    int ccnDayOfWeek    =  (javaDayOfWeek == JAVA_SUNDAY) ? CCN_SUNDAY : javaDayOfWeek;

    return (byte)(ccnDayOfWeek & 0xFF);
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private BAbsTime		currentDateTime = null;
  private CcnAsyncRequest ccnAsyncReq = null;
  private boolean		shouldSyncDate = false;

  private static final int    JAVA_SUNDAY             = 0;
  private static final int    CCN_SUNDAY              = 7;

  Log ccnMessageLog = Log.getLog("CCNMessagesLog");
}
