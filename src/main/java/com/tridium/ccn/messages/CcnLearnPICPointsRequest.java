/*
 * Reads the data blocks of a PIC table from its CCN device and adds each decoded point to the
 * table's point list, skipping points that are already there. execute() checks device status,
 * calls interrogateTableForPointData to collect one response per block, has
 * CcnUtil.convertBlockDataToTableData turn those responses into point entries, and passes each
 * usable entry to addLearnedPoints. interrogateTableForPointData returns null, so that no points
 * are learned, when the table's type maps to a group whose tag does not match the table's group
 * description. Each block read goes through getBlockDataFromTable, which retries up to three
 * times.
 */
package com.tridium.ccn.messages;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.BCcnNetwork;
import com.tridium.ccn.components.BCcnPointEntry;
import com.tridium.ccn.enums.BCcnTableGroupTypeEnum;
import com.tridium.ccn.job.BCcnLearnPICPointsJob;
import com.tridium.ccn.tables.BCcnPicTable;
import com.tridium.ccn.tables.BCcnTable;
import com.tridium.ccn.util.AsynchronousRequest;
import com.tridium.ccn.util.CcnRspPocUtil;
import com.tridium.ccn.util.CcnUtil;
import com.tridium.platCcn.CcnTableDef;

import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.sys.LocalizableRuntimeException;

/**
 *CcnLearnPICPointsRequest is an asynchronous request class that learns the points
 *of a PIC table.
 */
public class CcnLearnPICPointsRequest implements AsynchronousRequest, CcnMessageConst
{
  //--------------------------------------------------------------------------
  //Constructor
  //--------------------------------------------------------------------------

  /**
   * Constructor.
   */
  public CcnLearnPICPointsRequest(BCcnPicTable ccnTable, BCcnDevice ccnDevice, BCcnLearnPICPointsJob job)
  {
    // The optional job receives progress updates; the two-argument constructor leaves it null, and
    // execute checks for that.
    this.ccnTable = ccnTable;
    this.ccnDevice = ccnDevice;
    this.job = job;
  }//constructor...

  /**
   * Constructor.
   */
  public CcnLearnPICPointsRequest(BCcnPicTable ccnTable, BCcnDevice ccnDevice)
  {
    this.ccnTable = ccnTable;
    this.ccnDevice = ccnDevice;
  }//constructor...

  //--------------------------------------------------------------------------
  //AsynchronousRequest interface
  //--------------------------------------------------------------------------

  /**
   * Execute this request.
   */
  public void execute()
  {
    // Throws before any block read when the device status is not OK, so nothing is changed.
    int iPointCount = 0;
    if (!ccnDevice.isDeviceStatusOk())
    {
      throw new LocalizableRuntimeException("ccn", "CcnLearnPoint.add");
    }//if...device status check

    int blockCount = ccnTable.getTableBlockCount();
    int tableType = ccnTable.getTableType();
    int tableInstance = ccnTable.getTableInstance();
    String tableTypeString = ccnTable.getGroup().getTableGroupDescription();

    // Sized by the table's block count; slot j-1 holds the response for block j.
    CcnResponseMessage [] picBlockResponses = new CcnResponseMessage[blockCount];
    picBlockResponses  = interrogateTableForPointData(ccnTable,ccnDevice.getBusNo(),ccnDevice.getElemNo(),tableType,tableInstance,blockCount,tableTypeString);
    pointEntries = null;
    // The entry array is sized from the table's learn count, so points decoded beyond that count
    // have no slot.
    pointEntries = new BCcnPointEntry[ccnTable.getPointLearnCount()];
    // A null result means the table was filtered out or a read failed, so every entry stays null
    // and the loop below adds nothing.
    if (picBlockResponses != null)
    {
      CcnUtil.convertBlockDataToTableData(ccnDevice,pointEntries,null,tableType,picBlockResponses,ccnTable,0);
    }//if...
    for(iPointCount=0;iPointCount<pointEntries.length;iPointCount++)
    {
      // Multiplication runs before the +1, so the value is (100*i+1)/(n+1); with n=4, i=0 gives 0
      // and i=3 gives 301/5=60, so it never reaches 100.
      if (job != null)
        job.progress((100 * iPointCount + 1)/ (pointEntries.length+1));
      // Entries with a blank field name are skipped, as are slots left unfilled by
      // convertBlockDataToTableData.
      if(pointEntries[iPointCount] != null && !pointEntries[iPointCount].getFieldName().trim().equalsIgnoreCase(""))
      {
        addLearnedPoints(ccnTable, pointEntries[iPointCount]);
      }
    }//for...entries

    // Records the size of the allocated entry array, not the number of points actually added.
    ccnTable.setPointLearnCount(pointEntries.length);

  }//execute...

  /**
   * Adds one decoded point unless an equal point is already a child of the table's point list.
   */
  void addLearnedPoints(BCcnPicTable picTable, BCcnPointEntry newPoint)
  {
    boolean isPointLearntAlready = false;

    BCcnPointEntry[] learnedPoints = picTable.getPointList().getChildren(BCcnPointEntry.class);

    for (int i = 0; i < learnedPoints.length; i++)
    {
      // A stored point matches when its field name equals the new name escaped and trimmed,
      // ignoring case, its description matches ignoring case, and its value block and field index
      // are equal.
      if(((learnedPoints[i].getFieldName()).equalsIgnoreCase(SlotPath.escape(newPoint.getFieldName()).trim()))
        && ((learnedPoints[i].getDescription()).equalsIgnoreCase(newPoint.getDescription()))
        && ((learnedPoints[i].getValueBlock()) == (newPoint.getValueBlock()))
        && ((learnedPoints[i].getFieldIndex()) == (newPoint.getFieldIndex())))
      {
        isPointLearntAlready = true;
        break;
      }//if
    } //for...

    if (!isPointLearntAlready && newPoint != null)
    {
      // The slot name joins the field index directly to the trimmed name, then data type,
      // description, config flags and discrete text offset with underscores, all escaped; index 3
      // and name "OAT" start the name as "3OAT_".
      picTable.getPointList().add(SlotPath.escape((newPoint.getFieldIndex())
                                  +newPoint.getFieldName().trim()
                                  +"_"+newPoint.getPointDataType()
                                  +"_"+newPoint.getDescription()
                                  +"_"+newPoint.getConfigFlags()
                                  +"_"+newPoint.getDiscreteTextOffset()),
                                  new BCcnPointEntry(newPoint.getFieldIndex(),
                                                     SlotPath.escape(newPoint.getFieldName()).trim(),
                                                     newPoint.getPointDataType(),
                                                     ccnDevice.getCcnNetwork().getDisplayMetric(),
                                                     newPoint.getDisplayDigits(),
                                                     newPoint.getFieldByteCount(),
                                                     newPoint.getDiscreteTextOffset(),
                                                     newPoint.getConfigFlags(),
                                                     newPoint.getUnits(),
                                                     newPoint.getPointValue(),
                                                     newPoint.getValueBlock(),
                                                     newPoint.getValueBlockOffset(),
                                                     newPoint.getAlrmStatus().getOrdinal(),
                                                     newPoint.getForceLevel().getOrdinal(),
                                                     newPoint.getLoLimit(),
                                                     newPoint.getLoLimitBlock(),
                                                     newPoint.getLoLimitBlockOffset(),
                                                     newPoint.getHiLimit(),
                                                     newPoint.getHiLimitBlock(),
                                                     newPoint.getHiLimitBlockOffset(),
                                                     newPoint.getVariableNo(),
                                                     newPoint.getDescription(),
                                                     newPoint.getForceableFlag(),
                                                     newPoint.getPointType()
                                                   ));
    }
  }//addLearnedPoints...

  //
  //  This method handles device specific interrogation of tables
  //
   public CcnResponseMessage[] interrogateTableForPointData(BCcnTable ccnTable, int curBusNo, int curElemNo, int curTableType, int curTableInstance, int curBlockCount, String tableTypeString)
   {
     // Slots for blocks that are never read stay null.
     CcnResponseMessage [] curBlockResponses = new CcnResponseMessage[curBlockCount];
     // stop if the table being reported does not match the type we are currently processing
     try
     {
       BCcnTableGroupTypeEnum tableGroupType = null;
       // For non-FID devices the table type picks a group; types with no branch leave the group
       // null and are not filtered.
       if (!ccnDevice.isDeviceFID())
       {
         if (curTableType == 0x10)
           tableGroupType = BCcnTableGroupTypeEnum.UserConfiguration;
         else if (curTableType == 0x11)
           tableGroupType = BCcnTableGroupTypeEnum.StatusDisplay;
         else if (curTableType == 0x13 || curTableType == 0x16)
           tableGroupType = BCcnTableGroupTypeEnum.ServiceConfiguration;
         else if (curTableType == 0x17 || curTableType == 0x18)
           tableGroupType = BCcnTableGroupTypeEnum.SetPoints;
         else if (curTableType == 0x12 || curTableType == 0x15)
           tableGroupType = BCcnTableGroupTypeEnum.Maintenance;
         else if (curTableType == 0x43)
           tableGroupType = BCcnTableGroupTypeEnum.AlarmHistory;
         else if (curTableType == 0x14)
         {
           // Table type 0x14 is grouped by name first; for any other name, block 6 is read and the
           // group follows from the data table type in the reply.
           if (ccnTable.getTableName().equalsIgnoreCase("SPSCHPOC"))
           {
             tableGroupType = BCcnTableGroupTypeEnum.TimeSchedules;
           }
           else
           {
             CcnResponseMessage tt14_rsp = getBlockDataFromTable(ccnDevice.getBusNo(), ccnDevice.getElemNo(), curTableType, curTableInstance, 6);
             if (tt14_rsp != null)
               ccnMessageLog.trace("<CcnCreateTablesRequest: test for 0x14... responseCommand: " + tt14_rsp.getResponseCommand()
                         + "\nresponseBuffer: " + new String(tt14_rsp.getResponseBuffer().getResponseData()));

             // A missing reply or a reply command other than 0x6 abandons the whole table.
             if (tt14_rsp == null || tt14_rsp.getResponseCommand() != 0x6)
             {
               return null;
             }
             int dataTableType = CcnRspPocUtil.getDataTableType(tt14_rsp);
             if (dataTableType == 0x614)
               tableGroupType = BCcnTableGroupTypeEnum.TimeSchedules;
             else
               tableGroupType = BCcnTableGroupTypeEnum.UserConfiguration;
           }
         }
         if (tableGroupType != null)
         {
           // A table whose mapped group tag differs from its group description, ignoring case, is
           // not read at all.
           if (!tableGroupType.getTag().equalsIgnoreCase(tableTypeString))
           {
             return null;
           }
         }
       }
       else
       {
         // FID devices use their own table type numbers for the same group check.
         if (curTableType == 0x501)
           tableGroupType = BCcnTableGroupTypeEnum.StatusDisplay;
         else if (curTableType == 0x503)
           tableGroupType = BCcnTableGroupTypeEnum.TimeSchedules;
         else if (curTableType == 0x504)
           tableGroupType = BCcnTableGroupTypeEnum.SetPoints;
         else if (curTableType == 0x505)
           tableGroupType = BCcnTableGroupTypeEnum.Holiday;

         if (tableGroupType != null)
         {
           if (!tableGroupType.getTag().equalsIgnoreCase(tableTypeString))
           {
             return null;
           }
         }
       }
     }
    catch (Exception e)
    {
    }

     // Any exception from the group check is swallowed, and the block reads below still run.
     if (!ccnDevice.isDeviceFID())
     {
       // Non-FID reads start at block 2, so slot 0 stays null; a failed read leaves whatever the
       // retry helper returned in place.
       for(int j=2; j<=curBlockCount; j++)
       {
         // Skip blocks 5 and 9 for table types 0x14-0x16 and 0x18
         if(((20 <= curTableType) && (curTableType <= 22)) || (curTableType == 0x18))
         {
           if((j == 5) || (j == 9))
             continue;
         }
         // The discovery flag is set again before every block read.
         ccnDevice.getCcnNetwork().setDiscoveryInProgress(true);

         curBlockResponses[j-1] = getBlockDataFromTable(curBusNo,curElemNo,curTableType,curTableInstance,j);
       }
     }
     else
     {
       for(int j=1; j<=curBlockCount; j++)
       {
         if ((j == 1) && !(curTableType == 0x501))
           continue;   // block 1 is only read for table type 0x501
         ccnDevice.getCcnNetwork().setDiscoveryInProgress(true);

         curBlockResponses[j-1] = getBlockDataFromTable(curBusNo, curElemNo, curTableType, curTableInstance, j);
         // On FID devices a single failed block read discards all blocks read so far.
         if (curBlockResponses[j-1] == null)
           return null;
       }
     }
     return curBlockResponses;
   }


 /**
  * Sends up to three read requests for one block and returns the first reply that is either a 0x15
  * command or a 0x6 command echoing the requested block, instance and type.
  */
 private CcnResponseMessage getBlockDataFromTable(int curBusNo, int curElemNo, int curTableType, int curTableInstance, int curBlock)
 {
   CcnResponseMessage rsp = new CcnResponseMessage();
   BCcnNetwork ccnNetwork = ccnDevice.getCcnNetwork();

   //We do 3 retries while sending the read table request for the table blocks.
   for (int i=0; i<3; i++)
   {
     rsp = new CcnResponseMessage();
     // The casts keep only the low 8 bits of the element, bus, instance and block numbers and the
     // low 16 bits of the table type.
     CcnReadTableRequest req = new CcnReadTableRequest(new CcnTableDef((byte)curElemNo, (byte)curBusNo, null, (short)curTableType, (byte)curTableInstance,(byte)curBlock, (byte)0, (byte)0));

     rsp = ccnNetwork.getCcnComm().ccnAsyncRequest().sendAsyncRequest(req);

     if (rsp != null && (rsp.getResponseCommand() == 0x15))
     {
       //return immediately
       return rsp;
     }

     // A reply for another block, instance or type counts as a failed attempt, the same as no
     // reply at all.
     if (rsp == null || (rsp.getResponseCommand() != 6) || (curBlock != rsp.getBlock())
           || (curTableInstance != rsp.getTableInstance()) || (curTableType != rsp.getTableType()))
     {
       continue;
     }
     else
     {
       //we got a successful response. Return from here.
       return rsp;
     }
   }

     // After three failures the last reply is returned even if it did not match, so callers may
     // get a non-null reply carrying other data.
     if (rsp != null)
       ccnMessageLog.trace("\n****  createTablesRequest... return from block read, device: " + curBusNo + "," + curElemNo + " for table= "
           + Integer.toHexString(curTableType) + "," + curTableInstance + " curBlock= " + curBlock + " blockLen= " + rsp.getBlockLen());
     if (rsp == null)
       ccnMessageLog.error("\n****  createTablesRequest... getBlockDataFromTable failed to get block from block read, device: " + curBusNo
           + "," + curElemNo + " for table= " + Integer.toHexString(curTableType) + "," + curTableInstance + " curBlock= " + curBlock);

   return rsp;
 }


 //--------------------------------------------------------------------------
 // Attributes
 //--------------------------------------------------------------------------
   BCcnDevice ccnDevice;
   /**
    * The PIC table whose point list is read and extended.
    */
   BCcnPicTable ccnTable;
   /**
    * Shared by the trace and error messages for block reads.
    */
   Log ccnMessageLog = Log.getLog("CCNMessagesLog");
   BCcnPointEntry[] pointEntries;
   BCcnPointEntry pointEntry;
   BCcnLearnPICPointsJob job;
}//CcnLearnPICPointsRequest
