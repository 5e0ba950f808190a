package com.tridium.ccn.tables;

import com.tridium.ccn.components.BCcnPointEntry;
import com.tridium.ccn.components.BCcnPointList;
import com.tridium.ccn.components.BCcnTableEntry;
import com.tridium.ccn.components.BCcnTimeScheduleEntry;
import com.tridium.ccn.components.BCcnTimeScheduleList;
import com.tridium.ccn.exceptions.CcnException;
import com.tridium.ccn.messages.CcnResponseMessage;
import com.tridium.ccn.point.BCcnInputProxy;
import com.tridium.ccn.point.BCcnProxyExt;
import com.tridium.ccn.util.CcnRspDataUtil;
import com.tridium.ccn.util.CcnRspPicPocUtil;

import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

//***************************************************************************
// BCcnDataTableWithTimeSchedule
//***************************************************************************
/**
 * The CcnDataTableWithTimeSchedule class contains an image of a data  
 * table where time schedule info is stored.
 */
public class BCcnDataTableWithTimeSchedule extends BCcnDataTable
{

///////////////////////////////////////////////////////////////
// Property timeScheduleList
///////////////////////////////////////////////////////////////
  
  /* <editor-fold desc="Niagara property management"> */
  /**
   * Slot for the <code>timeScheduleList</code> property.  
   * @see #getTimeScheduleList
   * @see #setTimeScheduleList
   */
  public static final Property timeScheduleList = newProperty(Flags.HIDDEN, new BCcnTimeScheduleList(), null);
  /**
   * Get the <code>timeScheduleList</code> property.
   * @see #timeScheduleList
   */
  public BCcnTimeScheduleList getTimeScheduleList() { return (BCcnTimeScheduleList) get(timeScheduleList); }
  
  /**
   * Set the <code>timeScheduleList</code> property.   
   * @see #timeScheduleList
   */
  public void setTimeScheduleList(BCcnTimeScheduleList v) {set(timeScheduleList,v,null);}

  /* </editor-fold> */
  

///////////////////////////////////////////////////////////////
// Action: saveTimeSchedule 
///////////////////////////////////////////////////////////////  

/* <editor-fold desc="Niagara slot management"> */
  
  /**
   * Slot for the <code>saveTimeSchedule</code> action.
   * @see #saveTimeSchedule(BCcnTimeScheduleList)
   */
  public static final Action saveTimeSchedule = newAction(Flags.ASYNC | Flags.HIDDEN, new BCcnTimeScheduleList(), null);


  /**
   * Invoke the <code>saveTimeSchedule</code> action, which writes the time schedules to the CCN Point.
   *
   */
  public void saveTimeSchedule(BCcnTimeScheduleList agr) { invoke(saveTimeSchedule, agr,null);}

/* </editor-fold> */

///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

@Override public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BCcnDataTableWithTimeSchedule.class);

///////////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////////

  public BCcnDataTableWithTimeSchedule() {}
  
  /**
   * Only stores the entry; unlike the parent class, no table properties are copied from it.
   */
  public BCcnDataTableWithTimeSchedule(BCcnTableEntry entry) {this.entry = entry;}
    
 /**
  * doSaveTimeSchedule save action, to save the time schedule info to the controller.
  * @param newList BCcnTimeScheduleList time schedule list
  */
 public void doSaveTimeSchedule(final BCcnTimeScheduleList newList)
  {
    String errorMessage = null;
    BCcnPointEntry[] pointList = (BCcnPointEntry[])this.getPointList().getChildren(BCcnPointEntry.class);
    BCcnTimeScheduleEntry[] entries = newList.getTimeScheduleList();
    
    // The current block 0x02 is read first so the write only changes the schedule fields and keeps
    // every other byte from the controller.
    CcnResponseMessage rsp = getReadTableResponse(0x02);
    if (rsp == null)
    {
      // On a failed read the schedule list is rebuilt from the stored point values, undoing the
      // edits shown to the user.
      BCcnTimeScheduleEntry [] tsList = CcnRspDataUtil.buildTimeSchedules(pointList);
      getTimeScheduleList().setTimeScheduleList(tsList);
      errorMessage = "Reading table block 0x02 is failed";
       ccnTablesLog.trace("Write value is unsuccessful.\n" + errorMessage);
      return;
    }
    
    byte[] data = rsp.getData();
    BCcnTimeScheduleEntry [] oldTsList = CcnRspDataUtil.buildTimeSchedules(pointList);
    
    int j=0;
    // Eight schedule periods, three points each, starting at point index 1: period i uses i*3+1
    // for the day mask, i*3+2 for start and i*3+3 for end. For i = 7 these are 22, 23 and 24, so
    // the point list must hold at least 25 entries and the new list at least 8.
    for (int i = 0; i<8 ; i++)
    {
      j = i*3;   
      pointList[j+2].setPointValue(entries[i].getFrom());
      pointList[j+3].setPointValue(entries[i].getTo());
      
      // Day mask is one byte, Monday in the top bit down to holiday in the lowest; for example
      // Monday and Friday give 0x80 | 0x08 = 0x88, stored as "10001000".
      int newValue = 0;
      if(entries[i].getMon())
        newValue |= 0x80;
      if(entries[i].getTues())
        newValue |= 0x40;
      if(entries[i].getWed())
        newValue |= 0x20;
      if(entries[i].getThur())
        newValue |= 0x10;
      if(entries[i].getFri())
        newValue |= 0x08;
      if(entries[i].getSat())
        newValue |= 0x04;
      if(entries[i].getSun())
        newValue |= 0x02;
      if(entries[i].getHoliday())
        newValue |= 0x01;
      
      pointList[j+1].setPointValue(Integer.toBinaryString(newValue));
      
      // merge into message
      data = CcnRspPicPocUtil.mergeNewValue(data, pointList[j+1].getValueBlockOffset(), 0, 1, pointList[j+1].getPointValue(), null, pointList[j+1]);                   
      // Start and end times are merged as 2-byte fields while the day mask is 1 byte; these widths
      // must agree with the index stepping used when reading back.
      data = CcnRspPicPocUtil.mergeNewValue(data, pointList[j+2].getValueBlockOffset(), 12, 2, pointList[j+2].getPointValue(), null, pointList[j+2]);  
      data = CcnRspPicPocUtil.mergeNewValue(data, pointList[j+3].getValueBlockOffset(), 12, 2, pointList[j+3].getPointValue(), null, pointList[j+3]);
      
    }
    
    // The first three bytes of the read response are dropped before writing; the rest is copied
    // through to the end of the block.
    byte[] newData = new byte[data.length - 3];
    for(int z = 3; z < data.length; ++z)
      newData[z - 3] = data[z];
    
    CcnResponseMessage writeRsp = writeTable(newData, (byte)0x02);
    
    if (writeRsp != null)
    {
      BCcnPointList pList = new BCcnPointList(pointList);
      BCcnPointEntry[] pUpdatedEntry = pList.getPointList();
      int k = 0;
      
      // 0x06 is treated as an accepted write and 0x15 as a rejection with a reason code.
      if(writeRsp.getResponseCommand() == 0x06)
      {
        int index = 1;
        try
        {           
          // The block is read again to confirm the controller actually holds the new values before
          // the local state is updated.
          CcnResponseMessage rspBack = getReadTableResponse(0x02);
          if(rspBack == null)
          {            
              errorMessage = "Unknown error. Response is null.";
          }
          else
          {               
            // Points 1 to 24 are decoded in order; every third point from 1 is a 1-byte day mask
            // and the others are 2 bytes, so index advances by 1 or 2.
            for(k = 1; k < 25; ++k)
            {
              String value = CcnRspDataUtil.getValue(rspBack, index, pUpdatedEntry[k]);
              pUpdatedEntry[k].setPointValue(value);
              if(k==1 || k==4 || k==7 || k==10 || k==13 || k==16 || k==19 || k==22)// it is byte points
                ++index;
              else
                index = index + 2;
            }
            BCcnPointList updatedList = new BCcnPointList(pUpdatedEntry);
            // The local point list, schedules and created proxies are updated only when the
            // read-back matches what was written.
            if( pList.equals(updatedList))
            {
              this.getPointList().setPointList(pUpdatedEntry);
              
              this.getTimeScheduleList().setTimeScheduleList(entries);
              BCcnProxyExt[] createdPoints = getCreatedPoints();
              // Assumes getCreatedPoints holds at least 25 slots, aligned by index with the point
              // list, and that each non-null slot is an input proxy.
              for(int z = 0; z < 25; ++z)
              {
                if(createdPoints[z] != null)                
                  ((BCcnInputProxy)createdPoints[z]).setValue(pUpdatedEntry[z].getPointValue());
              }
              return;              
            }       
            else
            {
              errorMessage = "Unknown error. Response command is 0x06, but the value in controller is not updated.";
            }
          }
        }
        catch (CcnException e)
        {         
          // k gives the point being decoded when the read failed; errorMessage is set here, so
          // the schedule list is restored on this path.
          ccnTablesLog.error(getSummaryString() + "<CcnDataTableWithTimeSchedule: Data table get No." + pUpdatedEntry[k].getFieldIndex() + " field from block 2 ERROR: " + e);
          errorMessage = "Reading table block 0x02 back is failed: " + e;
        }
      }
      else if(writeRsp.getResponseCommand() == 0x15)
      {
        switch(writeRsp.getResponseCode())
        {
          case 0x01:
            errorMessage = "Command not implemented.";
          break;
          case 0x04:
            errorMessage = "Table not defined.";
          break;
          case 0x09:
            errorMessage = "POC function does not exist.";
          break;
          case 0x0a:
            errorMessage = "Block not defined.";
          break;
          case 0x10:
            errorMessage = "Access denied.";
          break;
          case 0x12:
            errorMessage = "Invalid configuration parameter.";
          break;
          default:
            errorMessage = "Unknown error.";
          break;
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
    // Every failure path that sets a message restores the schedule list from the point values as
    // they stood before the save.
    if(errorMessage != null)
    {
      getTimeScheduleList().setTimeScheduleList(oldTsList);
       ccnTablesLog.trace(" Write time schedule is unsuccessful.\n" + errorMessage);
    }   
  }
  
///////////////////////////////////////////////////////////////
// Icon
///////////////////////////////////////////////////////////////

@Override
public BIcon getIcon()
{
  return icon;
}
  /** Image for the Data Table With Time Schedule. */
  BIcon icon = 
      BIcon.std( "editPolygon.png" );
///////////////////////////////////////////////////////////////
// Instance Fields
///////////////////////////////////////////////////////////////

 BCcnTableEntry entry; 
}
