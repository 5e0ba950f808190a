/*
 * Writes a seven-period time schedule into block 0x02 of a table and keeps the table's point list,
 * schedule property and proxy points in step with it. The save first reads the block's current
 * bytes, then puts each period's from, to and day mask into the matching points, merging each
 * value into the buffer. It writes the buffer back without its first three bytes. A 0x06 reply
 * commits the new values to the point list, schedule property and proxies; any other outcome puts
 * back a schedule snapshot taken before the points were changed.
 */
package com.tridium.ccn.tables;

import com.tridium.ccn.components.BCcnPointEntry;
import com.tridium.ccn.components.BCcnPointList;
import com.tridium.ccn.components.BCcnTableEntry;
import com.tridium.ccn.components.BCcnTimeScheduleEntry;
import com.tridium.ccn.components.BCcnTimeScheduleList;
import com.tridium.ccn.messages.CcnResponseMessage;
import com.tridium.ccn.point.BCcnInputProxy;
import com.tridium.ccn.point.BCcnProxyExt;
import com.tridium.ccn.util.CcnRspDataUtil;
import com.tridium.ccn.util.CcnRspFidUtil;

import javax.baja.sys.Action;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCcnFidTableWithTimeSchedule extends BCcnFidTable
{
  /**
   * Holds the seven schedule periods. The save updates it on success and rebuilds it from the
   * points when the save fails.
   */
  public static final Property timeScheduleList = newProperty(4, new BCcnTimeScheduleList(), null);
  public BCcnTimeScheduleList getTimeScheduleList() { return (BCcnTimeScheduleList)get(timeScheduleList); }
  public void setTimeScheduleList(BCcnTimeScheduleList v) { set(timeScheduleList, v, null); }

  /**
   * Invoking this action runs doSaveTimeSchedule with the supplied list, following the Baja
   * convention of pairing an action with a do-prefixed method.
   */
  public static final Action saveTimeSchedule = newAction(20, new BCcnTimeScheduleList(), null);
  public void saveTimeSchedule(BCcnTimeScheduleList agr) { invoke(saveTimeSchedule, agr, null); }

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnFidTableWithTimeSchedule.class);

  /**
   * Only the one-argument constructor sets this; the no-argument constructor leaves it null.
   */
  BCcnTableEntry entry;

  public BCcnFidTableWithTimeSchedule()
  {
  }
  
  public BCcnFidTableWithTimeSchedule(BCcnTableEntry entry)
  {
    this.entry = entry;
  }
  
  /**
   * Writes seven schedule periods into block 0x02. Each period owns three consecutive points:
   * from, to and a day-of-week bit mask. On any failure the schedule property is rebuilt from the
   * point list as it stood before the save rather than left as the requested values.
   */
  public void doSaveTimeSchedule(BCcnTimeScheduleList newList)
  {
    String errorMessage = null;
    
    BCcnPointEntry[] pointList = (BCcnPointEntry[]) getPointList().getChildren(BCcnPointEntry.class);
    BCcnTimeScheduleEntry[] entries = newList.getTimeScheduleList();
    //get the 0x02 block data
    CcnResponseMessage rsp = getReadTableResponse(getTableType(), getTableInstance(), 0x02);
    // If the read fails, nothing is written. The schedule property is rebuilt from the current
    // point values, so the requested values are dropped.
    if (rsp == null)
    {
      BCcnTimeScheduleEntry[] tsList = CcnRspDataUtil.buildTimeSchedules(pointList);
      getTimeScheduleList().setTimeScheduleList(tsList);
      errorMessage = "Reading table block 0x02 is failed";
      ccnTablesLog.error("Write value is unsuccessful.\n" + errorMessage);
      return;
    }

    byte[] data = rsp.getData();
    // This snapshot must be taken before the loop changes point values, because the failure path
    // at the end restores from it.
    BCcnTimeScheduleEntry[] oldTsList = CcnRspFidUtil.buildTimeSchedules(pointList);

    for (int i = 0; i < 7; i++)
    {
      // Period i uses points 3i, 3i+1 and 3i+2. For example, i = 6 uses points 18, 19 and 20, so
      // the point list needs at least 21 entries.
      int j = i * 3;
      String newStrFromTime = entries[i].getFrom();  
      pointList[j + 0].setPointValue(newStrFromTime);
      String newStrToTime = entries[i].getTo();  
      pointList[j + 1].setPointValue(newStrToTime);
      int newValue;
      // Monday is the high bit and holiday the low bit. Monday, Wednesday and Friday give
      // 0x80|0x20|0x08 = 0xA8.
      if (entries[i].getMon())  { newValue = 0x80;} else { newValue = 0;}
      if (entries[i].getTues()) { newValue |= 0x40; }
      if (entries[i].getWed())  { newValue |= 0x20; }
      if (entries[i].getThur()) { newValue |= 0x10; }
      if (entries[i].getFri())  { newValue |= 0x8;  }
      if (entries[i].getSat())  { newValue |= 0x4;  }
      if (entries[i].getSun())  { newValue |= 0x2;  }
      if (entries[i].getHoliday()) {  newValue |= 0x1;  }
      // The binary string has no leading zeros. 0xA8 becomes "10101000", Sunday alone becomes
      // "10", and no days becomes "0".
      String newStrDayOfWeek = java.lang.Integer.toBinaryString(newValue);
      pointList[j + 2].setPointValue(newStrDayOfWeek);
      // Each merge returns an updated buffer, which is reassigned so the next merge builds on it.
      data = CcnRspFidUtil.mergeNewValue(data, newStrFromTime,  pointList[j + 0], getTableType());
      data = CcnRspFidUtil.mergeNewValue(data, newStrToTime,    pointList[j + 1], getTableType());
      data = CcnRspFidUtil.mergeNewValue(data, newStrDayOfWeek, pointList[j + 2], getTableType());
    }
    // The first three bytes of the read response are stripped before writing; the rest is copied
    // whole into newData.
    byte[] newData = new byte[data.length-3];
    for(int z=3; z<data.length; z++)
    {
      newData[z-3]=data[z];
    }
    CcnResponseMessage writeRsp = writeTable(newData, (byte)0x02);
    ccnTablesLog.trace(getSummaryString() + "writeTimeSchedule data=");
    if (writeRsp != null)
    {
      ccnTablesLog.trace("write command response: getResponseCommand()=" + writeRsp.getResponseCommand()
        + "; getData=");
      // Wraps the point entries changed in the loop so they can be stored in the point list
      // property only after the write succeeds.
      BCcnPointList pList = new BCcnPointList(pointList);
      BCcnPointEntry[] pUpdatedEntry = pList.getPointList();
      //get the point value updated
      if (writeRsp.getResponseCommand() == 0x06)
      {
        //set pointList property
        getPointList().setPointList(pUpdatedEntry);
        // On success the schedule property takes the requested entries as passed, not a rebuild
        // from the points.
        getTimeScheduleList().setTimeScheduleList(entries);
        
        //set points and proxy point
        BCcnProxyExt[] createdPoints = getCreatedPoints();

        // Proxy index z matches point index z across all 21 schedule points. Points with no
        // created proxy are null and are skipped.
        for (int z = 0; z < 21; z++)
        {
          if (createdPoints[z] != null)
          {
            ((BCcnInputProxy)createdPoints[z]).setValue(pointList[z].getPointValue());
          }
        }
        return;
      }
      else if (writeRsp.getResponseCommand() == 0x15)
      {
        //error codes of the negative response
        switch(writeRsp.getResponseCode())
        {
        // Negative-reply codes that are not listed fall to "Unknown error."
        case 4: 
          errorMessage = "Table not defined.";
          break;
        case 9:
          errorMessage = "POC function does not exist.";
          break;
        case 10:
          errorMessage = "Block not defined.";
          break;
        case 16:
          errorMessage = "Access denied.";
          break;
        case 18:
          errorMessage = "Invalid configuration parameter.";
          break;
        case 1:
          errorMessage = "Command not implemented.";
          break;
        default:
          errorMessage = "Unknown error.";
        }
      }
      else
      {
        errorMessage = "Unknown error. Response command is neither 0x15 nor 0x06.";
      }
    }
    else
    {
      errorMessage = "Unknown error. Response is null.";
    }
    //restore property values and client
    BCcnTimeScheduleEntry[] tsList = oldTsList;

    getTimeScheduleList().setTimeScheduleList(tsList);
    
    ccnTablesLog.trace("Write time schedule is unsuccessful.\n" + errorMessage);
    
  }
}
