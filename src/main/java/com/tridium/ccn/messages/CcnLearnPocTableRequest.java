/*
 * Discovers the data tables that a POC table points to by reading block 1 of each data table
 * instance, from 1 up to 255, on the device, and adds a table entry for each one found. execute()
 * walks the instances through interrogateDataTableInstance, which stops the walk at the first
 * failed read, a reply command other than 6, or a table number above the device maximum.
 * convertBlockDataToDataTableData builds each entry from the block 1 reply and also stores
 * per-block access rights on the device. Collected entries go through addLearnedDataTable, which
 * skips entries already learned, and the learn status ends as "Idle" even when an exception
 * occurs.
 */
package com.tridium.ccn.messages;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.BCcnNetwork;
import com.tridium.ccn.components.BCcnByteEntry;
import com.tridium.ccn.components.BCcnByteList;
import com.tridium.ccn.components.BCcnTableEntry;
import com.tridium.ccn.exceptions.CcnException;
import com.tridium.ccn.job.BCcnLearnDataTablesJob;
import com.tridium.ccn.tables.BCcnPocTable;
import com.tridium.ccn.util.AsynchronousRequest;
import com.tridium.ccn.util.CcnRspTableUtil;
import com.tridium.platCcn.CcnTableDef;

import java.util.Vector;

import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.sys.LocalizableRuntimeException;

/**
 *CcnLearnPocTableRequest is an asynchronous request class that learns the data tables
 *of a POC table.
 */
public class CcnLearnPocTableRequest implements AsynchronousRequest, CcnMessageConst
{

  //--------------------------------------------------------------------------
  //Constructor
  //--------------------------------------------------------------------------
  /**
   * Constructor.
   */
  public CcnLearnPocTableRequest(BCcnPocTable table)
  {
    // Device and network come from the table itself, and no job is set, so no progress is
    // reported.
    pocTable = table;
    this.ccnDevice = pocTable.getCcnDevice();
    this.network = ccnDevice.getCcnNetwork();
  }//constructor...

  /**
   * Constructor.
   */
  public CcnLearnPocTableRequest(BCcnDevice device, BCcnPocTable table, BCcnLearnDataTablesJob job )
  {
    this.job = job;
    this.pocTable = table;
    this.ccnDevice = device;
    this.network = device.getCcnNetwork();
  }//constructor...

  //--------------------------------------------------------------------------
  //AsynchronousRequest interface
  //--------------------------------------------------------------------------
  /**
   * Execute this request.
   */
  public void execute()
  {
    if (!ccnDevice.isDeviceStatusOk())
    {
      // Throws before any learn status change when the device status is not OK.
      throw new LocalizableRuntimeException("ccn", "CcnLearnDataTable.add");
    }//if...device status check

    pocTable.setLearnStatus("Learn-> Start discovery process... disable deviceStatus and polling");

    try
    {
      // A fresh list on each run, so entries from an earlier execute are not carried over.
      tableEntries = new Vector<BCcnTableEntry>();
      pocTable.setDataTableLearnCount(0);

      int busNo = ccnDevice.getBusNo();
      int elemNo = ccnDevice.getElemNo();
      int pocTableType = pocTable.getTableType();
      int pocTableInstance = pocTable.getTableInstance();
      ccnMessageLog.trace("\n****  learnPocTableRequest... Interrogate device at busNo="+busNo+", elemNo="+elemNo
                          +", pocTableType="+pocTableType+", pocTableInstance="+pocTableInstance);

      //learn the tables for this pocTable
      int dataTableType = pocTable.getDataTableType();
      // A maximum of zero means table numbers are not limited.
      maxTableNum = ccnDevice.getMaxTableNumber();

      // Instances are walked in order and the walk stops at the first one that fails, so any
      // instances after a gap are never read.
      for (int i = 1; i <= 255; i++) // walk through each table_instance
      {
        network.setDiscoveryInProgress(true);
        // i=1 gives 101/256=0 and i=255 gives 25501/256=99.
        if (job != null)
          job.progress((100 * i + 1) / 256);

        pocTable.setLearnStatus("Learn-> process data table type " + dataTableType + " dataTableInstance " + i);
        ccnMessageLog.trace("\n****  learnPocTableRequest... Interrogate pocTable:"+busNo+","+elemNo+" for table type="+dataTableType+" for dataTableInstance=" + i);

        if (! interrogateDataTableInstance(busNo, elemNo, dataTableType, i)) // stopping discovery on the failure of any attempt
          break;
      }


      ccnMessageLog.trace("\n****  learnPocTableRequest... closing out learn: vt= "+tableEntries.size());

      if(tableEntries.size() == 0)
        pocTable.setLearnStatus("Learn-> Assembling Table list-> No Tables found ");
      else
        pocTable.setLearnStatus("Learn-> Assembling Table list-> Tables found = " + tableEntries.size());

      BCcnTableEntry[] tableList = new BCcnTableEntry[tableEntries.size()];
      tableEntries.copyInto(tableList);

      for(int itableCount=0; itableCount<tableList.length; itableCount++)
      {
        addLearnedDataTable(tableList[itableCount]);
      }//for...table list

      // Counts every entry found on this run, including those addLearnedDataTable skipped as
      // already learned.
      pocTable.setDataTableLearnCount(tableList.length);
    }
    catch (Exception e)
    {
      ccnMessageLog.error("exception received in CcnLearnPocTableRequest - " + e);
      e.printStackTrace();
    }
    finally
    {
      // Runs even after an exception, so the status always ends as "Idle".
      pocTable.setLearnStatus("Learn-> Complete");
      pocTable.setLearnStatus("Idle");
    }
  } //execute...


  private boolean interrogateDataTableInstance(int curBusNo, int curElemNo, int curDataTableType, int curDataTableInstance)
  {
    // IMPLEMENTATION NOTE: Assumes that for any given data_table_type & data_table_instance all blocks of the table exist
    //                      or no blocks of the table exist ergo only need to check block 1

    // pick up first block data
    CcnResponseMessage rsp = getBlockDataFromDataTable(curBusNo, curElemNo, curDataTableType, curDataTableInstance, 1);

    // return false if error, table is not found, or table is greater than max
    if ((rsp != null) && (rsp.getResponseCommand() == 6))
    {
      // if max table is not zero and the table number is greater than max then return false
      if ((maxTableNum != 0)&&(rsp.getTableNumber() > maxTableNum))
        return false;

      // A null entry, from a CcnException while decoding, is skipped but still returns true, so
      // the walk goes on.
      BCcnTableEntry newEntry = convertBlockDataToDataTableData(rsp, curDataTableType, curDataTableInstance, 1);
      if (newEntry != null)
        tableEntries.addElement(new BCcnTableEntry(newEntry));
    }
    else
      return false;

    return true;
  }//interrogateDataTableInstance...

  // builds a table entry from the block 1 response
   private BCcnTableEntry convertBlockDataToDataTableData(CcnResponseMessage curBlockResponse, int curTableType, int curTableInstance, int curBlock)
   {
     BCcnTableEntry curTableEntry = new BCcnTableEntry();
     BCcnByteEntry [] blockEntries;
     BCcnByteList byteList;

     try
     {
       // The table type stored is the one decoded from the reply, not the requested data table
       // type.
       curTableEntry.setTableType(CcnRspTableUtil.getTableType(curBlockResponse));
       curTableEntry.setTableTypeString(pocTable.getGroup().getTableGroupDescription());
       curTableEntry.setTableInstance(curTableInstance);

       int curTableNum = curBlockResponse.getTableNumber();
       curTableEntry.setTableNum(curTableNum);

       String tableName = (CcnRspTableUtil.getTableName(curBlockResponse)).trim();

       curTableEntry.setTableName((CcnRspTableUtil.getTableName(curBlockResponse)).trim());

       int blockCount = CcnRspTableUtil.getBlockCount(curBlockResponse);
       curTableEntry.setBlockCount(blockCount);

       blockEntries = new BCcnByteEntry[blockCount];
       byteList = new BCcnByteList();

       for(int i=0; i < blockCount; i++)
       {
         blockEntries[i] = new BCcnByteEntry();
         blockEntries[i].setIndex(i+1);
         blockEntries[i].setValue(CcnRspTableUtil.getBlockAccessRights(curBlockResponse, i+1));
         // Keys join "index", the table number and the block index, e.g. table 12, block 3 gives
         // "index123".
         if (byteList.get("index" + curTableNum + blockEntries[i].getIndex() ) == null)
           byteList.add("index" +  curTableNum + blockEntries[i].getIndex(), blockEntries[i]);
       }

       // The device keeps one access-rights list per escaped table name plus table number; if one
       // already exists it is left unchanged and the new list is dropped.
       if (ccnDevice.getTableAccessRights().get(SlotPath.escape(tableName) + curTableNum) == null)
         ccnDevice.getTableAccessRights().add(SlotPath.escape(tableName) + curTableNum, byteList);
       // The point count copies the POC table's point learn count rather than anything read from
       // this table.
       curTableEntry.setPointCount(pocTable.getPointLearnCount());

     }
     catch(CcnException e)
     {
        // On a CcnException no entry is returned, so nothing is added.
        ccnMessageLog.error("<CcnLearnPocTableRequest: ERROR: " + e);
        return null;
     }
    return curTableEntry;
   }

  /**
   * Retries only when no reply arrives; any non-null reply ends the loop, and the caller checks
   * its command.
   */
  private CcnResponseMessage getBlockDataFromDataTable(int curBusNo, int curElemNo, int curTableType, int curTableInstance, int curBlock)
  {
    CcnResponseMessage rsp = null;
    //We do 3 retries while sending the read table request for the table blocks.
    for (int i=0; i<3; i++)
    {
     CcnReadTableRequest req = new CcnReadTableRequest(new CcnTableDef((byte)curElemNo, (byte)curBusNo, null, (short)curTableType, (byte)curTableInstance,(byte)curBlock, (byte)0, (byte)0));

      rsp = network.getCcnComm().ccnAsyncRequest().sendAsyncRequest(req);

      if(rsp == null)
        continue;//we did not get a response, so still in retry mode.
      else
        break;//we did get a response. no more retries needed.
    }
    ccnMessageLog.error("\n****  learnPocTableRequest... return from block read, device:" +curBusNo+","+curElemNo
                        +" for table="+curTableType+","+curTableInstance+" curBlock="+curBlock);
    return rsp;
  }


  /**
   * Adds a discovered data table unless a learned table already matches it by name (ignoring
   * case), table number, instance and type.
   */
  void addLearnedDataTable(BCcnTableEntry tableEntry)
  {
    boolean isDataTableLearntAlready = false;

    BCcnTableEntry[] learnedTables = pocTable.getLearnedDataTables().getChildren(BCcnTableEntry.class);

    for (int i = 0; i < learnedTables.length; i++)
    {
      if((learnedTables[i].getTableName()).equalsIgnoreCase(tableEntry.getTableName())
        && (learnedTables[i].getTableNum()) == (tableEntry.getTableNum())
        && (learnedTables[i].getTableInstance()) == (tableEntry.getTableInstance())
        && (learnedTables[i].getTableType()) == (tableEntry.getTableType()))
     {
      isDataTableLearntAlready = true;
      break;
     }//if
    } //for...
    if (!isDataTableLearntAlready)
    {
      // The slot name is the trimmed name followed by type, number, instance and type string,
      // joined with underscores and escaped; name "T", type 5, number 12, instance 3 and type
      // string "S" give "T_5_12_3_S".
      pocTable.getLearnedDataTables().add(SlotPath.escape((tableEntry.getTableName()).trim()
                                          +"_"+tableEntry.getTableType()
                                          +"_"+tableEntry.getTableNum()
                                          +"_"+tableEntry.getTableInstance()
                                          +"_"+tableEntry.getTableTypeString()),tableEntry);
    }
  }//addLearnedDataTable...

  private BCcnPocTable  pocTable= null;
  private BCcnNetwork network;
  private BCcnDevice ccnDevice;
  /**
   * Null when created through the one-argument constructor; progress calls are guarded for that.
   */
  BCcnLearnDataTablesJob job;
  /**
   * Set from the device on each execute; zero disables the table number limit in
   * interrogateDataTableInstance.
   */
  private int maxTableNum;
  private Vector<BCcnTableEntry> tableEntries;
  Log ccnMessageLog = Log.getLog("CCNMessagesLog");

}//class CcnLearnPocTableRequest
