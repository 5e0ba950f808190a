package com.tridium.ccn.util;

import com.tridium.ccn.components.BCcnPointEntry;
import com.tridium.ccn.components.BCcnTimeScheduleEntry;
import com.tridium.ccn.exceptions.CcnException;
import com.tridium.ccn.messages.CcnResponseMessage;
import com.tridium.ccn.point.BCcnInputProxy;
import com.tridium.ccn.point.BCcnProxyExt;

/**
 * CcnRspDataUtil is a utility class for extracting the 
 * CCN specific response data from the data table responses
 * 
 *
 */
public final class CcnRspDataUtil extends CcnRspPocUtil implements CcnErrorCodes
{

  /* Table values are not a function of which Block we receive.
   * The table returned from the equipment is a combination of different
   *  blocks. All of the functions from here (getValue etc.) will get all
   *  of the info they need to do their job from the array that is
   *  passed down from the Table. They don't need to check the block.
   */
  /**
   * get the value from a data table
   */
  public static String getValue( CcnResponseMessage rsp,
                          int    index,
                          BCcnPointEntry entry)
          throws CcnException
  {
    // Any table type above 0x3f is treated as a data table. Unlike the PIC accessors, the block
    // number is not checked (see the note above).
    if (rsp.getTableType() > 0x3f)                      // data table
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      return getNextValue(buf, index, entry);
    }
    else
      throw new CcnException(6488168, "DataTable: "
        + rsp.getTableType() + " - Data Table type not valid to getValue");
  } //end getValue - point entry


  public static String getValue( CcnResponseMessage rsp,
                          int    index,
                          BCcnProxyExt entry)
          throws CcnException
  {
    if (rsp.getTableType() > 0x3f)
    {
      byte[] buf = rsp.getResponseBuffer().getResponseData();
      return getNextValue(buf, index, entry);
    }
    else
      throw new CcnException(6488168, "DataTable: "
        + rsp.getTableType() + " - Data Table type not valid to getValue");

  } //end getValue - proxy

  /**
   * method setProxyReadValue
   * extract the data from the byte string of the table for this point.
   * It will only set the value if the point is an input proxy.
   * @param  rsp             CcnResponseMessage
   * @param  index           int, which point to look for in the array.
   * @param  proxy           BCcnProxyExt
   */
  public static void setProxyReadValue( CcnResponseMessage rsp,
                                 int    index,
                                 BCcnProxyExt proxy)
  {
    // Non-input proxies and non-data tables are skipped silently; no exception is raised.
    if (proxy instanceof BCcnInputProxy)
    {
      if (rsp.getTableType() > 0x3f)
      {
        byte[] buf = rsp.getResponseBuffer().getResponseData();

        String strValue = getNextValue(buf, index, proxy);

        ((BCcnInputProxy)proxy).setValue(strValue);
      }
    }
  } //end setProxyReadValue

  /**
   * builds an array of BCcnTimeScheduleEntry from the list of points given.
   * the points given must be the first group of points from a time table request.
   * Starting at index 1, each of the 8 periods takes three entries:
   * the day flags (binary string), the start time and the stop time.
   * @param  pointEntries    array of BCcnPointEntry
   * @return BCcnTimeScheduleEntry[]
    */
  public static BCcnTimeScheduleEntry[] buildTimeSchedules(BCcnPointEntry[] pointEntries)
  {
    // Exactly 8 periods. Indices 1..24 are read, so pointEntries must have at least 25 elements;
    // index 0 is skipped.
    BCcnTimeScheduleEntry[] tsList = new BCcnTimeScheduleEntry[8];
    for (int i = 1; i <= 24; i = i+3)
    {
      // Maps i = 1, 4, 7, … to period 0, 1, 2, …
      int j = (i-1)/3;
      int pointValue = 0;
      String tempValue = pointEntries[i].getPointValue();
      // The value is a binary string, so "10000001" gives 129, which means Monday plus holiday. A
      // null value means no days. A non-binary string throws NumberFormatException.
      if (tempValue != null)
        pointValue = Integer.parseInt(tempValue, 2);

      // Bit order from the most significant bit: Mon, Tue, Wed, Thu, Fri, Sat, Sun, holiday.
      boolean mon  = (pointValue & 128) == 128;
      boolean tues = (pointValue & 64)  == 64;
      boolean wed  = (pointValue & 32)  == 32;
      boolean thur = (pointValue & 16)  == 16;
      boolean fri  = (pointValue & 8)   == 8;
      boolean sat  = (pointValue & 4)   == 4;
      boolean sun  = (pointValue & 2)   == 2;
      boolean holiday = (pointValue & 1) == 1;
      String from = pointEntries[i+1].getPointValue();
      String to = pointEntries[i+2].getPointValue();

      String period = new String("Period" + (j+1));
      tsList[j] = new BCcnTimeScheduleEntry(mon, tues, wed, thur, fri, sat, sun, holiday, from, to, period);
    }
    return tsList;
  } //end buildTimeSchedules

} //end class CcnRspDataUtil
