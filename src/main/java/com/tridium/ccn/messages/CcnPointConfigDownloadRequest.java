/*
 * Downloads point configuration from the given tables to one CCN device, one table at a time, by
 * building block images in memory and then writing each built block. For each table, execute looks
 * up the table's block access rights on the device and passes every block through
 * isBlockWritePermitted. PIC and POC tables get names, config, values, limits, variable numbers,
 * descriptions and POC data-table settings. Data tables get values in the block range named by
 * their parent POC, and FID tables of types 0x503 to 0x505 get block 2. getBlock and setBlock keep
 * each table's block bytes, indexed by block number minus one, and getBlockDataFromTable reads a
 * FID block with retries.
 */
package com.tridium.ccn.messages;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.components.BCcnByteEntry;
import com.tridium.ccn.components.BCcnByteList;
import com.tridium.ccn.components.BCcnPointEntry;
import com.tridium.ccn.exceptions.CcnException;
import com.tridium.ccn.tables.BCcnDataTable;
import com.tridium.ccn.tables.BCcnFidTable;
import com.tridium.ccn.tables.BCcnPicTable;
import com.tridium.ccn.tables.BCcnPocTable;
import com.tridium.ccn.tables.BCcnTable;
import com.tridium.ccn.util.AsynchronousRequest;
import com.tridium.ccn.util.BByteArray;
import com.tridium.ccn.util.CcnBlkPicPocUtil;
import com.tridium.ccn.util.CcnRspFidUtil;
import com.tridium.ccn.util.CcnRspPicPocUtil;
import com.tridium.platCcn.CcnTableDef;

import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.sys.LocalizableRuntimeException;

/**
 * CcnPointConfigDownloadRequest downloads the points of the given tables to a
 * CCN device. It determines the block location and type of each point and
 * packs the point into the appropriate block and location of the block.
 */
public class CcnPointConfigDownloadRequest implements AsynchronousRequest, CcnMessageConst
{
   /**
    * Device that supplies the status check, learn-status reporting, access-rights map, bus and
    * element numbers and network used by every step; set once by the constructor.
    */
   private BCcnDevice dev;
   /**
    * Tables to download, processed in array order by execute.
    */
   private BCcnTable[] tableArray;
   /**
    * Table being processed; reassigned for each table that reaches the type dispatch, so after
    * execute it refers to the last such table.
    */
   private BCcnTable curTable;
   /**
    * Point entries of the current table, replaced for each table: the point list for PIC, data and
    * FID tables, and the master point list for POC tables.
    */
   private BCcnPointEntry[] pointEntries;

   /**
    * Keeps both references as given; nothing is read from the device or the tables until execute
    * runs.
    */
   public CcnPointConfigDownloadRequest(BCcnTable[] downLoadTable, BCcnDevice curDev)
   {
      tableArray = downLoadTable;
      dev = curDev;
   }

   /**
    * Works through every table in a single call: for each one it checks access, builds blocks,
    * then sends them, reporting each stage through the device learn status. An exception that no
    * inner catch handles ends the loop over the remaining tables, is printed, and the finally
    * block still reports completion and sets the status to Idle.
    */
   public void execute()
   {
      // This check sits before the try block, so when it throws, the finally block does not run
      // and the learn status is left as it was.
      if (!dev.isDeviceStatusOk())
      {
         throw new LocalizableRuntimeException("ccn", "CcnDownload.error");
      }

      try
      {
         dev.setLearnStatus("Download-> Start process for CcnDevice " + dev.getDeviceName()
            + " ... number of tables = " + tableArray.length);
         ccnMessageLog.trace("<CcnPointConfigDownloadRequest: tableArray.length: "
            + tableArray.length);
         // if table type is Poc, Pic, Data, or Fid
         for (int i = 0; i < tableArray.length; i++)
         {
            // Every element of a BCcnTable array passes this test unless it is null, because
            // instanceof is false for null; a null entry is therefore passed over silently.
            if (tableArray[i] instanceof BCcnTable)
            {
               boolean staticTable = true;
               if ((tableArray[i].getTableType() == 17) || (tableArray[i].getTableType() == 18)
                  || (tableArray[i].getTableType() == 21))
               {
                  staticTable = false;
               }

               // The block count sizes the per-block arrays built below, where block n lives at
               // index n - 1, so blocks 1 to maxBlockNum can be held. Table type 0x0501 always
               // gets 64 slots, whatever count the table reports.
               int maxBlockNum = tableArray[i].getTableBlockCount();
               if (tableArray[i].getTableType() == 0x0501)
               {
                  maxBlockNum = 64;
               }

               BCcnByteList exactBytelist;
               // Access rights are keyed by the escaped table name followed by the table number,
               // or by the table type when the device is a FID device; for a name needing no
               // escaping, "T" with number 2 gives the key "T2".
               if (!dev.isDeviceFID())
               {
                  exactBytelist = ((BCcnByteList) dev.getTableAccessRights().get(
                     SlotPath.escape(tableArray[i].getTableName()) + tableArray[i].getTableNum()));
               }
               else
               {
                  exactBytelist = ((BCcnByteList) dev.getTableAccessRights().get(
                     SlotPath.escape(tableArray[i].getTableName()) + tableArray[i].getTableType()));
               }
               // An absent key leaves exactBytelist null, so blockAccessRights stays null and the
               // whole table is skipped as access denied in the next step.
               BCcnByteEntry[] blockAccessRights = null;
               if (exactBytelist != null)
               {
                  blockAccessRights = (BCcnByteEntry[]) exactBytelist
                     .getChildren(BCcnByteEntry.class);
               }
               // If no block Access Rights found, send message and skip
               if (blockAccessRights == null)
               {
                  dev.setLearnStatus("Download-> Table " + tableArray[i].getTableName()
                     + " Skipped ... table access denied");
               }
               else
               {
                  ccnMessageLog.trace("MaxBlockNumber>>>>" + maxBlockNum);
                  // Working state for one table: blockData holds each block's bytes,
                  // blockConstructed marks blocks that gained content, and blockConstructedLength
                  // counts how many leading bytes of each block will be sent. All three are fresh
                  // for every table.
                  BByteArray[] blockData = new BByteArray[maxBlockNum];

                  boolean[] blockConstructed = new boolean[maxBlockNum];
                  int[] blockConstructedLength = new int[maxBlockNum];

                  // The table's current metric display setting is applied to every point below and
                  // written into each name/config entry, so all fields of one table share the same
                  // display type.
                  boolean displayType = tableArray[i].getCurMetricDisplay(); // keep
                  // current
                  // metric
                  // display


                  ccnMessageLog.trace("<CcnPointConfigDownloadRequest: tableArray entry " + i
                     + ":" + tableArray[i].getTableName() + " is instanceof Pic/Poc/Data/Fid: "
                     + (tableArray[i] instanceof BCcnPicTable) + "/"
                     + (tableArray[i] instanceof BCcnPocTable) + "/"
                     + (tableArray[i] instanceof BCcnDataTable) + "/"
                     + (tableArray[i] instanceof BCcnFidTable));
                  
                  // From here on curTable is the table being built; the per-type branches below
                  // read and cast it instead of indexing tableArray.
                  curTable = tableArray[i];
                  

                  // Download to Pic and Poc Tables
                  if (curTable instanceof BCcnPicTable || curTable instanceof BCcnPocTable)
                  {
                     // A PIC table needs full license access; otherwise continue jumps to the next
                     // table, so no block of it is built or sent.
                     if (curTable instanceof BCcnPicTable)
                     {
                        ccnMessageLog.trace("Instance of PIC table....");
                        if (!((BCcnPicTable) curTable).isFullAccessPermittedByLicense())
                        {
                           dev.setLearnStatus("Download-> Table " + curTable.getTableName()
                              + " Skipped ... table access denied");
                           ccnMessageLog
                              .trace("<CcnPointConfigDownloadRequest: table access denied for CcnPicTable = "
                                 + curTable.getTableName());
                           continue;
                        }
                        pointEntries = (BCcnPointEntry[]) curTable.getPointList().getChildren(
                           BCcnPointEntry.class);
                     }
                     
                     else if (curTable instanceof BCcnPocTable)
                     {
                        // SPSCHPOC tables are always skipped
                        String curName = curTable.getTableName();
                        if (curName.equals("SPSCHPOC"))
                        {
                           dev.setLearnStatus("Download-> CcnPocTable " + curName
                              + " Skipped ... table access denied");
                           continue;
                        }
                        else
                        {
                           // A POC table without full license access is skipped like a PIC table;
                           // a permitted one takes its points from the master point list.
                           if (curTable.isFullAccessPermittedByLicense())
                           {
                              pointEntries = (BCcnPointEntry[]) ((BCcnPocTable) curTable)
                                 .getMasterPointList().getChildren(BCcnPointEntry.class);
                           }
                           else
                           {
                              dev.setLearnStatus("Download-> BCcnPocTable " + curName
                                 + " Skipped ... table access denied");
                              ccnMessageLog
                                 .trace("<CcnPointConfigDownloadRequest: table access denied for BCcnPocTable = "
                                    + curName);
                              continue;
                           }

                        }
                     }

                     // Build blocks to be written
                     dev.setLearnStatus("Download-> Table " + curTable.getTableName()
                        + " ... build blocks");
                     ccnMessageLog
                        .trace("<CcnPointConfigDownloadRequest PicTable/PocTable: pointEntries.length/maxBlockNum: "
                           + pointEntries.length + "/" + maxBlockNum);

                     ccnMessageLog.trace("The number of pointEntries are::"
                        + pointEntries.length);

                     // For each point the inner loop walks block numbers upward from 0; blocks 0
                     // and 1 match no branch. Several branches jump k to the block that holds this
                     // field and then set k to the last block of their range, so each range is
                     // handled once per point and k++ moves on to the next range.
                     for (int j = 0; j < pointEntries.length; j++)
                     {
                        // get field values
                        int fieldIndex = pointEntries[j].getFieldIndex();

                        pointEntries[j].setDisplayType(displayType);


                        byte displayDigits = ((byte) pointEntries[j].getDisplayDigits());
                        int units = pointEntries[j].getUnits();
                        byte byteCount = ((byte) pointEntries[j].getFieldByteCount());
                        byte configFlags = ((byte) pointEntries[j].getConfigFlags());
                        byte discreteTextOffset = ((byte) pointEntries[j]
                           .getDiscreteTextOffset());
                        int dataType = pointEntries[j].getPointDataType();
                        // currentVal holds the raw lo or hi limit string and imperialVal its
                        // converted form before it is merged into a block.
                        String currentVal = new String();
                        String imperialVal = new String();
                        for (int k = 0; k < maxBlockNum; k++)
                        {
                           // Entering this range jumps to the block that holds the field, twenty
                           // fields per block: field 7 gives 2 + 7 / 20 = 2, field 45 gives 2 + 45
                           // / 20 = 4.
                           if ((2 <= k) && (k <= 4)) // block2_3_4
                           {
                              k = 2 + (fieldIndex / 20); // block of this field, 20 fields per block
                              if (!isBlockWritePermitted(k, blockAccessRights))
                              {
                                 // Setting k to 4 before `continue` ends the name/config range
                                 // for this point, so the loop moves on to block 5.
                                 k = 4;
                                 continue;
                              }

                              // getBlock returns the bytes already built for this block, or a new
                              // 240-byte zero array for the first field placed in it; the edited
                              // array is stored back by setBlock below.
                              byte[] block2_3_4_entry = getBlock(blockData, k);
                              ccnMessageLog.trace("block2_3_4 entry==" + block2_3_4_entry);
                              try
                              {
                                 CcnBlkPicPocUtil.setFieldName(block2_3_4_entry, fieldIndex,
                                    (pointEntries[j].getName()));
                                 CcnBlkPicPocUtil.setDisplayType(block2_3_4_entry, fieldIndex,
                                    displayType);
                                 CcnBlkPicPocUtil.setDataType(block2_3_4_entry, fieldIndex,
                                    (byte) dataType);
                                 // Display digits are written only while config flag bit 0x80 is
                                 // clear; with the bit set, the entry keeps whatever digits the
                                 // block already held.
                                 if ((configFlags & 0x80) == 0)
                                 {
                                    CcnBlkPicPocUtil.setDisplayDigits(block2_3_4_entry,
                                       fieldIndex, displayDigits, pointEntries[j]);
                                 }
                                 CcnBlkPicPocUtil.setFieldByteCount(block2_3_4_entry, fieldIndex,
                                    byteCount, pointEntries[j]);
                                 CcnBlkPicPocUtil.setDiscreteTextOffset(block2_3_4_entry,
                                    fieldIndex, discreteTextOffset, pointEntries[j]);
                                 CcnBlkPicPocUtil.setConfigFlags(block2_3_4_entry, fieldIndex,
                                    configFlags);
                                 CcnBlkPicPocUtil.setUnits(block2_3_4_entry, fieldIndex, units);
                              }
                              catch (CcnException e)
                              {
                                 // A CcnException is only printed; the block is still marked, its
                                 // length still grows and it is stored, so the entry is sent with
                                 // whatever was written before the failure.
                                 e.printStackTrace();
                              }
                              // Each point adds 12 bytes, one name/config entry, and twenty such
                              // entries fill the 240-byte block. Fields 0, 1 and 2 in block 2 give
                              // a send length of 36, covering their three entries.
                              blockConstructed[k - 1] = true;
                              blockConstructedLength[k - 1] = blockConstructedLength[k - 1] + 12;
                              setBlock(blockData, k, block2_3_4_entry);
                              // Setting k to 4 makes k++ reach block 5 next, so blocks 3 and 4 are
                              // not revisited for this point.
                              k = 4; // end of block 2, 3 or 4 loop
                           }

                           // This test is separate from the else-if chain below; in a pass that
                           // took the block 2 to 4 branch, k is 4 here and none of the following
                           // branches match.
                           if (k == 5) // block 5 - where current values go
                           {
                              if (curTable instanceof BCcnPocTable)
                              {
                                 continue; // current values of poc points are not written
                              }

                              if (!isBlockWritePermitted(k, blockAccessRights))
                              {
                                 continue;
                              }

                              // The current value goes into block 5 only for PIC tables, and only
                              // if block 5 may be written.
                              byte[] block5_entry = getBlock(blockData, k);
                              try
                              {
                                 // The point's value is converted to imperial units, then
                                 // mergeNewValue returns the updated block, which replaces
                                 // block5_entry. The point's value block offset minus 3 is the
                                 // index used, so an offset of 10 writes starting at index 7.
                                 imperialVal = CcnRspPicPocUtil
                                    .convertToImperial(pointEntries[j]);
                                 int blockOffset = pointEntries[j].getValueBlockOffset();
                                 block5_entry = CcnRspPicPocUtil.mergeNewValue(block5_entry,
                                    blockOffset - 3, dataType, byteCount, imperialVal, null,
                                    pointEntries[j]);
                              }
                              catch (Exception e)
                              {
                                 ccnMessageLog
                                    .error("<CcnPointConfigDownloadRequest: Pic or Poc table setBlock_5 Value ERROR: "
                                       + e);
                              }
                              // Block 5's send length grows by each point's field byte count,
                              // including for a point whose merge threw.
                              blockConstructed[k - 1] = true;
                              blockConstructedLength[k - 1] = blockConstructedLength[k - 1]
                                 + pointEntries[j].getFieldByteCount();
                              setBlock(blockData, k, block5_entry);
                           }

                           // block 6 holds the data table settings of POC tables;
                           // it is written with the first field only
                           else if (k == 6)
                           {
                              if (curTable instanceof BCcnPicTable)
                              {
                                 continue; // these types dont apply to Pic
                                 // tables
                              }
                              // Only the point at field index 0 builds block 6, so it is built at
                              // most once per POC table. It starts from the table's block 6 read
                              // response, not a blank array, so settings not set here keep the
                              // values that response held.
                              if ((fieldIndex == 0) && isBlockWritePermitted(k, blockAccessRights))
                              {
                                 CcnResponseMessage rsp = ((BCcnPocTable) curTable)
                                    .getReadTableResponse(6);
                                 // A response command of 6 is an ACK; with no response or any
                                 // other command, block 6 is not built.
                                 if (rsp != null && rsp.getResponseCommand() == 6)
                                 {
                                    byte[] data = rsp.getData();
                                    // The first three bytes of the response data are dropped, the
                                    // same shift the value merges make with blockOffset - 3; 243
                                    // bytes of response data give a 240-byte block.
                                    byte[] block6_entry = new byte[data.length - 3];
                                    for (int m = 0; m < block6_entry.length; m++)
                                    {
                                       block6_entry[m] = data[m + 3];
                                    }
                                    try
                                    {
                                       CcnBlkPicPocUtil.setDataTableType(block6_entry,
                                          ((BCcnPocTable) curTable).getDataTableType());
                                       int dataBlockNo = ((BCcnPocTable) curTable)
                                          .getDataTableBlock();
                                       CcnBlkPicPocUtil.setDataBlock(block6_entry, dataBlockNo);
                                       // A data block number of 255 (0xFF) means the data table
                                       // spans a range of blocks, so start and end blocks are also
                                       // written; the data table branch below reads the same three
                                       // settings the same way.
                                       if (dataBlockNo == 255)
                                       {
                                          CcnBlkPicPocUtil.setStrDataBlock(block6_entry,
                                             ((BCcnPocTable) curTable).getDataTableStartBlock());
                                          CcnBlkPicPocUtil.setEndDataBlock(block6_entry,
                                             ((BCcnPocTable) curTable).getDataTableEndBlock());
                                       }
                                       // We built the data block
                                    }
                                    catch (CcnException e)
                                    {
                                       ccnMessageLog
                                          .error("<CcnPointConfigDownloadRequest: Pic or Poc table setBlock_9 Variable Number ERROR: "
                                             + e);
                                    }
                                    blockConstructed[k - 1] = true;
                                    // Block 6's length is set, not added to, and equals the whole
                                    // copied array, so the full block is sent.
                                    blockConstructedLength[k - 1] = block6_entry.length;
                                    setBlock(blockData, k, block6_entry);
                                    // We set the data block
                                 }
                                 else
                                 {
                                    // Only the learn status and the error log record the failed
                                    // read; the remaining blocks of the table are still built and
                                    // sent.
                                    dev.setLearnStatus("Download-> Table " + curTable.getTableName()
                                       + " ... Block 6 download failed for BCcnPocTable");
                                    ccnMessageLog
                                       .error("<CcnPointConfigDownloadRequest: Poc table setBlock_6 Data Table Values ERROR: Cannot Read Block 6");
                                 }
                              } // only update when start, 0, field
                           } // block 6
                           else if ((7 <= k) && (k <= 8)) // blocks 7 and 8 -
                              // where lo and hi limit
                              // values go
                           {
                              // The lo limit is placed only when its block is 7 or 8, and k jumps
                              // there, so a point whose lo limit sits in block 8 bypasses block 7.
                              // The value is merged only while config flag bit 0x01 is set, yet
                              // the block is still marked and its length still grows by the field
                              // byte count.
                              int loLimBlock = pointEntries[j].getLoLimitBlock();
                              if ((loLimBlock == 7) || (loLimBlock == 8))
                              {
                                 k = loLimBlock; // set for next block - 7 or 8
                                 if (isBlockWritePermitted(k, blockAccessRights))
                                 {
                                    byte[] block7_8_entry = getBlock(blockData, k);
                                    try
                                    {
                                       if ((configFlags & 0x01) != 0) // lo limit flag
                                       {
                                          int blockOffset = pointEntries[j]
                                             .getLoLimitBlockOffset();
                                          // The raw limit string goes through the same imperial
                                          // conversion as the point's other values, using this
                                          // point's flags, display type, digits and units.
                                          currentVal = pointEntries[j].getLoLimit();
                                          imperialVal = CcnRspPicPocUtil.convertToImperial(
                                             configFlags, displayType, displayDigits, units,
                                             currentVal);
                                          block7_8_entry = CcnRspPicPocUtil.mergeNewValue(
                                             block7_8_entry, blockOffset - 3, dataType, byteCount,
                                             imperialVal, null, pointEntries[j]);
                                       }
                                    }
                                    catch (Exception e)
                                    {
                                       ccnMessageLog
                                          .error("<CcnPointConfigDownloadRequest: Pic or Poc table setBlock_7_8 Lo Limit ERROR: "
                                             + e);
                                    }
                                    blockConstructed[k - 1] = true;
                                    blockConstructedLength[k - 1] = blockConstructedLength[k - 1]
                                       + pointEntries[j].getFieldByteCount();
                                    setBlock(blockData, k, block7_8_entry);
                                 } // check if lo lim block has write access
                              } // lo lim in block 7 or 8
                              /* For hi lim checking seperatley */
                              int hiLimBlock = pointEntries[j].getHiLimitBlock();
                              if ((hiLimBlock == 7) || (hiLimBlock == 8))
                              {
                                 k = hiLimBlock;
                                 if (isBlockWritePermitted(k, blockAccessRights))
                                 {
                                    byte[] block7_8_entry = getBlock(blockData, k);
                                    try
                                    {
                                       // The hi limit value is merged only while config flag bit
                                       // 0x02 is set; like the lo limit, the block is marked and
                                       // lengthened either way.
                                       if ((configFlags & 0x02) != 0) // hi limit flag
                                       {
                                          k = pointEntries[j].getHiLimitBlock();
                                          int blockOffset = pointEntries[j]
                                             .getHiLimitBlockOffset();
                                          currentVal = pointEntries[j].getHiLimit();
                                          imperialVal = CcnRspPicPocUtil.convertToImperial(
                                             configFlags, displayType, displayDigits, units,
                                             currentVal);
                                          block7_8_entry = CcnRspPicPocUtil.mergeNewValue(
                                             block7_8_entry, blockOffset - 3, dataType, byteCount,
                                             imperialVal, null, pointEntries[j]);
                                       }
                                    }
                                    catch (Exception e)
                                    {
                                       ccnMessageLog
                                          .error("<CcnPointConfigDownloadRequest: Pic or Poc table setBlock_7_8 Hi Limit ERROR: "
                                             + e);
                                    }
                                    blockConstructed[k - 1] = true;
                                    blockConstructedLength[k - 1] = blockConstructedLength[k - 1]
                                       + pointEntries[j].getFieldByteCount();
                                    setBlock(blockData, k, block7_8_entry);
                                 } // check if write access
                              } // hi lim in block 7 or 8

                              // Setting k to 8 makes k++ reach block 9 next, whichever limit block
                              // was used last.
                              k = 8; // end of block 7 or 8 loop
                           } // end of blocks 7-8

                           // block 9 - variable numbers
                           else if (k == 9)
                           {
                              // Variable numbers are written for PIC tables only, and only with
                              // write access to block 9.
                              if ((curTable instanceof BCcnPocTable)
                                 || !isBlockWritePermitted(k, blockAccessRights))
                              {
                                 continue; // block 9 of poc tables is not written
                              }
                              byte[] block9_entry = getBlock(blockData, k);
                              try
                              {
                                 CcnBlkPicPocUtil.setVariableNum(block9_entry, fieldIndex,
                                    pointEntries[j].getVariableNo());
                              }
                              catch (CcnException e)
                              {
                                 ccnMessageLog
                                    .error("<CcnPointConfigDownloadRequest: Pic or Poc table setBlock_9 Variable Number ERROR: "
                                       + e);
                              }
                              // Each point adds 2 bytes, one variable-number entry, to block 9's
                              // send length.
                              blockConstructed[k - 1] = true;
                              blockConstructedLength[k - 1] = blockConstructedLength[k - 1] + 2;
                              setBlock(blockData, k, block9_entry);
                           }
                           // block 10 - 15 description blocks
                           else if ((10 <= k) && (k <= 15))
                           {
                              // Descriptions hold ten fields per block: field 25 gives 10 + 25 /
                              // 10 = 12. Each entry adds 24 bytes, so ten entries fill 240 bytes.
                              k = 10 + (fieldIndex / 10); // block of this field, 10 fields per block
                              if (!isBlockWritePermitted(k, blockAccessRights))
                              {
                                 // Setting k to 15 on refusal skips the rest of the description
                                 // range for this point.
                                 k = 15;
                                 continue;
                              }
                              byte[] block10_15_entry = getBlock(blockData, k);
                              try
                              {
                                 CcnBlkPicPocUtil.setDescription(block10_15_entry, fieldIndex,
                                    pointEntries[j].getDescription());
                              }
                              catch (CcnException e)
                              {
                                 ccnMessageLog
                                    .error("<CcnPointConfigDownloadRequest: Pic or Poc table setBlock10_15 Description ERROR: "
                                       + e);
                              }
                              blockConstructed[k - 1] = true;
                              blockConstructedLength[k - 1] = blockConstructedLength[k - 1] + 24;
                              setBlock(blockData, k, block10_15_entry);
                              // After the description block the loop goes on to blocks above 15,
                              // if the table has any, and those match no branch.
                              k = 15;
                           } // end of block 10-15 loop - description blocks

                        } // end of block loop ( for k ...)
                     } // end of field loop ( for j ...)

                     dev.setLearnStatus("Download-> Table " + curTable.getTableName()
                        + " ... send blocks");
                     ccnMessageLog
                        .trace("\n>>>>>>>>>>>>>>> Start Pic/Poc downLoadData >>>>>>>>>>>>>>> "
                           + curTable.getTableName());
                     // Sending starts at block 2 because the build loop never marks blocks 0 or 1.
                     // Only marked blocks are written, each cut to its accumulated length, in
                     // ascending block order.
                     for (int l = 2; l <= maxBlockNum; l++)
                     {

                        // error message logged when a block download fails
                        String errorMessage = null;
                        // The network's discovery-in-progress flag is set before every block,
                        // whether or not that block is written.
                        dev.getCcnNetwork().setDiscoveryInProgress(true);
                        if (blockConstructed[l - 1])
                        {
                           {
                              // Only the first blockConstructedLength bytes are copied, so a block
                              // holding three 12-byte name entries is sent as 36 bytes, not 240.
                              byte[] downLoadData = getBlock(blockData, l, blockConstructedLength[l - 1]);
                              ccnMessageLog.trace("downLoadData... " + curTable.getTableName()
                                 + " blockNo=" + l + " len=" + blockConstructedLength[l - 1]);
                              CcnResponseMessage writeRsp = curTable
                                 .writeTable(downLoadData, (byte) l);
                              if (writeRsp != null)
                              {
                                 // An ACK (6) calls commSuccess(false). A NAK (21, 0x15) has its
                                 // response code mapped to a message, as has any other response or
                                 // none. Failures are only logged at trace level; later blocks and
                                 // tables are still sent and the learn status is not changed.
                                 if (writeRsp.getResponseCommand() == 6)
                                 {
                                    curTable.commSuccess(false);
                                 }
                                 else if (writeRsp.getResponseCommand() == 21)
                                 {
                                    switch (writeRsp.getResponseCode())
                                    {
                                       case 1:
                                          {
                                             errorMessage = "Command not implemented.";
                                             break;
                                          }
                                       case 4:
                                          {
                                             errorMessage = "Table not defined.";
                                             break;
                                          }
                                       case 9:
                                          {
                                             errorMessage = "POC function does not exist.";
                                             break;
                                          }
                                       case 10:
                                          {
                                             errorMessage = "Block not defined.";
                                             break;
                                          }
                                       case 16:
                                          {
                                             errorMessage = "Access denied.";
                                             break;
                                          }
                                       case 18:
                                          {
                                             errorMessage = "Invalid configuration parameter.";
                                             break;
                                          }
                                       default:
                                          {
                                             errorMessage = "Unknown error.";
                                             break;
                                          }
                                    }
                                 }
                                 else
                                 {
                                    errorMessage = "Unknown error."
                                       + " Response from write table command is neither 0x15 nor 0x06.";
                                 }
                              }
                              else
                              {
                                 errorMessage = "Unknown error."
                                    + " Response from write table command is null.";
                              }
                           }
                        }

                        // errorMessage stays null for blocks that were not written and for ACKs,
                        // so only failed writes are logged.
                        if (errorMessage != null)
                        {
                           ccnMessageLog.trace("Download "
                              + curTable.getCcnDevice().getDeviceName() + "|"
                              + curTable.getTableName() + "| is unsuccessful.\n" + errorMessage);
                        }

                     } // send block loop ( for l ...)
                  } // end of (tableArray[i] instanceof PicTable) else if
                  // (tableArray[i] instanceof PocTable)
                  else if (curTable instanceof BCcnDataTable)
                  {
                     // A data table needs full license access; otherwise continue moves on to the
                     // next table.
                     if (!((BCcnDataTable) curTable).isFullAccessPermittedByLicense())
                     {
                        dev.setLearnStatus("Download-> Table " + curTable.getTableName()
                           + " Skipped ... table access denied");
                        ccnMessageLog
                           .trace("<CcnPointConfigDownloadRequest: table access denied for BCcnDataTable = "
                              + curTable.getTableName());
                        continue;
                     }

                     // Build blocks to be written
                     dev.setLearnStatus("Download-> Table " + curTable.getTableName()
                        + " ... build blocks");
                     pointEntries = (BCcnPointEntry[]) curTable.getPointList().getChildren(
                        BCcnPointEntry.class);

                     ccnMessageLog
                        .trace("<CcnPointConfigDownloadRequest dataTable: pointEntries.length/maxBlockNum: "
                           + pointEntries.length + "/" + maxBlockNum);

                     BCcnPocTable parentTable;
                     // A data table's blocks come from its parent POC: a single block, or, when
                     // that number is 0xFF, the start to end range. A start of 3 and end of 5
                     // builds and sends blocks 3, 4 and 5.
                     parentTable = ((BCcnDataTable) curTable).getParentPoc();
                     int dataTableStrBlock = parentTable.getDataTableBlock();
                     int dataTableEndBlock = dataTableStrBlock;

                     if (dataTableStrBlock == 0xFF)
                     {
                        dataTableStrBlock = parentTable.getDataTableStartBlock();
                        dataTableEndBlock = parentTable.getDataTableEndBlock();
                     }

                     for (int j = 0; j < pointEntries.length; j++)
                     {
                        // get field values

                        pointEntries[j].setDisplayType(displayType);

                        // find out byte count for field and get it from point
                        byte byteCount = ((byte) pointEntries[j].getFieldByteCount());
                        int dataType = pointEntries[j].getPointDataType();
                        String imperialVal = new String();
                        byte[] block_entry = null;
                        // Each point's value is merged into every permitted block of the range at
                        // its value block offset minus 3, and each such block's length grows by
                        // the point's field byte count. Blocks below 2 are never built here.
                        for (int k = dataTableStrBlock; k <= dataTableEndBlock; k++)
                        {
                           if ((2 <= k) && (isBlockWritePermitted(k, blockAccessRights)))
                           {
                              block_entry = getBlock(blockData, k);
                              try
                              {
                                 imperialVal = CcnRspPicPocUtil
                                    .convertToImperial(pointEntries[j]);
                                 int blockOffset = pointEntries[j].getValueBlockOffset();
                                 block_entry = CcnRspPicPocUtil.mergeNewValue(block_entry,
                                    blockOffset - 3, dataType, byteCount, imperialVal, null,
                                    pointEntries[j]);
                              }
                              catch (Exception e)
                              {
                                 ccnMessageLog
                                    .error("<CcnPointConfigDownloadRequest: Data table setBlock Value ERROR: "
                                       + e);
                              }
                              // With two points of 2 and 4 bytes, every permitted block in the
                              // range ends with a send length of 6.
                              blockConstructed[k - 1] = true;
                              blockConstructedLength[k - 1] = blockConstructedLength[k - 1]
                                 + pointEntries[j].getFieldByteCount(); // only
                              // updating
                              // part
                              // of
                              // the
                              // block
                              setBlock(blockData, k, block_entry);
                           }
                        }
                     }

                     dev.setLearnStatus("Download-> Table " + curTable.getTableName()
                        + " ... send blocks");
                     ccnMessageLog
                        .trace("\n>>>>>>>>>>>>>>> Start Data downLoadData >>>>>>>>>>>>>>> "
                           + curTable.getTableName());
                     // Sending covers the same range; blocks without write access were never
                     // marked and are skipped.
                     for (int l = dataTableStrBlock; l <= dataTableEndBlock; l++)
                     {
                        dev.getCcnNetwork().setDiscoveryInProgress(true);
                        String errorMessage = null;

                        // Responses are handled as in the PIC/POC send loop: only failed writes
                        // are logged, at trace level.
                        if (blockConstructed[l - 1])
                        {
                           byte[] downLoadData = getBlock(blockData, l,
                              blockConstructedLength[l - 1]);
                           ccnMessageLog.trace("downLoadData... " + curTable.getTableName()
                              + " blockNo=" + l);

                           CcnResponseMessage writeRsp = curTable.writeTable(downLoadData,
                              (byte) l);
                           if (writeRsp != null)
                           {
                              if (writeRsp.getResponseCommand() == 6)
                              {
                                 curTable.commSuccess(false);
                              }
                              else if (writeRsp.getResponseCommand() == 21)
                              {
                                 switch (writeRsp.getResponseCode())
                                 {
                                    case 1:
                                       {
                                          errorMessage = "Command not implemented.";
                                          break;
                                       }
                                    case 4:
                                       {
                                          errorMessage = "Table not defined.";
                                          break;
                                       }
                                    case 9:
                                       {
                                          errorMessage = "POC function does not exist.";
                                          break;
                                       }
                                    case 10:
                                       {
                                          errorMessage = "Block not defined.";
                                          break;
                                       }
                                    case 16:
                                       {
                                          errorMessage = "Access denied.";
                                          break;
                                       }
                                    case 18:
                                       {
                                          errorMessage = "Invalid configuration parameter.";
                                          break;
                                       }
                                    default:
                                       {
                                          errorMessage = "Unknown error.";
                                          break;
                                       }
                                 }
                              }
                              else
                              {
                                 errorMessage = "Unknown error."
                                    + " Response from write table command is neither 0x15 nor 0x06.";
                              }
                           }
                           else
                           {
                              errorMessage = "Unknown error."
                                 + " Response from write table command is null.";
                           }
                        }

                        if (errorMessage != null)
                        {
                           ccnMessageLog.trace("Download "
                              + curTable.getCcnDevice().getDeviceName() + "|"
                              + curTable.getTableName() + "| is unsuccessful.\n" + errorMessage);
                        }
                     }
                  }
                  else if (curTable instanceof BCcnFidTable)
                  {
                     dev.setLearnStatus("Download-> Table " + curTable.getTableName()
                        + " ... build blocks");
                     pointEntries = (BCcnPointEntry[]) curTable.getPointList().getChildren(
                        BCcnPointEntry.class);
                     ccnMessageLog
                        .trace("<CcnPointConfigDownloadRequest fidTable: pointEntries.length/maxBlockNum: "
                           + pointEntries.length + "/" + maxBlockNum);

                     int tableType = -1;
                     // Only FID types 0x503 to 0x505 are downloaded; any other FID type is logged
                     // and skipped. All fields of these types go into block 2.
                     if (curTable.getTableType() >= 0x503 && curTable.getTableType() <= 0x505)
                     {
                        // datalength is declared once for all points, so a value set by an earlier
                        // point carries over to later ones; the last value becomes block 2's send
                        // length.
                        int datalength = 0;
                        for (int j = 0; j < pointEntries.length; j++)
                        {
                           ccnMessageLog.trace("<CcnPointConfigDownloadRequest: j/pointEntries.length: "
                              + j + "/" + pointEntries.length);

                           ccnMessageLog.trace("<CcnPointConfigDownloadRequest: j/fieldIndex: " + j
                              + "/" + pointEntries[j].getFieldIndex());
                           int fieldIndex = pointEntries[j].getFieldIndex();
                           pointEntries[j].setDisplayType(displayType);

                           String imperialVal = new String();

                           int k = 2;

                           // Without write access to block 2 no point is placed, nothing is marked
                           // and the send loop below writes nothing.
                           if (isBlockWritePermitted(k, blockAccessRights))
                           {
                              byte[] block_entry = null;
                              tableType = curTable.getTableType();
                              CcnResponseMessage drsp = null;

                              switch (tableType)
                              {
                                 case 0x503: // FID_PERIOD_TIMES
                                    // For period times, field 0 reads block 2 from the device and
                                    // uses its data as the starting block and its length as the
                                    // send length. Later fields edit the stored block. If the read
                                    // returns null, continue skips just this point.
                                    if (fieldIndex == 0)
                                    {
                                       drsp = getBlockDataFromTable(tableType,
                                          curTable.getTableInstance(), k);
                                       if (drsp == null)
                                       {
                                          continue;
                                       }
                                       block_entry = drsp.getData();
                                       datalength = block_entry.length;
                                    }
                                    else
                                    {
                                       block_entry = getBlock(blockData, k);
                                    }
                                    break;

                                 case 0x504: // FID_SETPOINT_BLOCK
                                    // The setpoint block is sent as 5 bytes and the holiday table
                                    // as 60; both start from a blank 240-byte array for the first
                                    // point and then reuse the stored block.
                                    datalength = 5;
                                    block_entry = getBlock(blockData, k);
                                    break;

                                 case 0x505: // FID_HOLIDAY_TABLE
                                    datalength = 60;
                                    block_entry = getBlock(blockData, k);
                                    break;

                                 default:
                                    break;

                              }

                              try
                              {
                                 switch (tableType)
                                 {
                                    case 0x503: // FID_PERIOD_TIMES
                                       {
                                          imperialVal = CcnRspPicPocUtil
                                             .convertToImperial(pointEntries[j]);
                                          ccnMessageLog
                                             .trace("0x503... merge value into block "
                                                + imperialVal);

                                          // Period times use three fields per period: fieldIndex %
                                          // 3 selects occupied time (0), unoccupied time (1) or
                                          // day flags (2). Field 7 gives 7 % 3 = 1, unoccupied
                                          // time. Each setter receives fieldIndex - 3 as its
                                          // index.
                                          if ((fieldIndex % 3) == 0) // Occupied
                                          // time
                                          {
                                             CcnRspFidUtil.setPeriodOccTime(imperialVal,
                                                block_entry, fieldIndex - 3);
                                          }
                                          if ((fieldIndex % 3) == 1) // Unoccupied
                                          // time
                                          {
                                             CcnRspFidUtil.setPeriodUnoccTime(imperialVal,
                                                block_entry, fieldIndex - 3);
                                          }
                                          if ((fieldIndex % 3) == 2) // Day
                                          // flags
                                          {
                                             CcnRspFidUtil.setDaysFlags(imperialVal, block_entry,
                                                fieldIndex - 3);
                                          }
                                          break;
                                       }
                                    case 0x504: // FID_SETPOINT_BLOCK
                                       {
                                          // The setpoint type is written into the block once, at
                                          // field 0, and passed with every value so each value is
                                          // placed according to it.
                                          int setpointType = ((BCcnFidTable) curTable)
                                             .getSetpointType();
                                          if (fieldIndex == 0)
                                          {
                                             CcnRspFidUtil.setSetpointType((byte) setpointType,
                                                block_entry);
                                          }

                                          imperialVal = CcnRspPicPocUtil
                                             .convertToImperial(pointEntries[j]);
                                          ccnMessageLog
                                             .trace("0x504... merge value into block "
                                                + imperialVal);

                                          CcnRspFidUtil.setSetpointValue(imperialVal, block_entry,
                                             setpointType, fieldIndex - 3);
                                          break;
                                       }

                                    case 0x505: // FID_HOLIDAY_TABLE
                                       {
                                          imperialVal = CcnRspPicPocUtil
                                             .convertToImperial(pointEntries[j]);
                                          // Holiday fields alternate by index: even indexes are
                                          // months and odd ones are days, so field 4 sets a month
                                          // and field 5 a day.
                                          if ((fieldIndex % 2) == 0) // Month
                                          {
                                             CcnRspFidUtil.setHolidayMonth(imperialVal,
                                                block_entry, fieldIndex - 3);
                                          }
                                          else
                                          // days
                                          {
                                             CcnRspFidUtil.setHolidayDay(imperialVal, block_entry,
                                                fieldIndex - 3);
                                          }
                                          break;
                                       }

                                 default:
                                    break;
                                 }
                              }
                              catch (Exception e)
                              {
                                 ccnMessageLog
                                    .error("<CcnPointConfigDownloadRequest: Data table setBlock Value ERROR: "
                                       + e);
                              }
                              // The block is stored and marked after the edits even if one of them
                              // threw, so the partly edited block is still sent.
                              switch (tableType)
                              {
                                 case 0x503: // FID_PERIOD_TIMES
                                 case 0x504: // FID_SETPOINT_BLOCK
                                 case 0x505: // FID_HOLIDAY_TABLE
                                 {
                                    blockConstructed[k - 1] = true;
                                    blockConstructedLength[k - 1] = datalength;
                                    setBlock(blockData, k, block_entry);
                                    break;
                                 }
                                 default:
                                    break;
                              }
                           }

                        }

                        dev.setLearnStatus("Download-> Table " + curTable.getTableName()
                           + " ... send blocks");
                        ccnMessageLog
                           .trace("\n>>>>>>>>>>>>>>> Start Fid downLoadData >>>>>>>>>>>>>>> "
                              + curTable.getTableName());
                        // now send blocks to device
                        for (int l = 1; l <= maxBlockNum; l++)
                        {

                           // error message logged when a block download fails
                           String errorMessage = null;
                           dev.getCcnNetwork().setDiscoveryInProgress(true);
                           // Responses are handled as in the other send loops, and failures are
                           // logged at trace level only.
                           if (blockConstructed[l - 1])
                           {
                              byte[] downLoadData = getBlock(blockData, l,
                                 blockConstructedLength[l - 1]);
                              ccnMessageLog.trace("downLoadData... " + curTable.getTableName()
                                 + " blockNo=" + l + " blockConstructedLength[l-1]="
                                 + blockConstructedLength[l - 1] + " downLoadData.length="
                                 + downLoadData.length);

                              CcnResponseMessage writeRsp = curTable.writeTable(downLoadData,
                                 (byte) l);
                              if (writeRsp != null)
                              {
                                 if (writeRsp.getResponseCommand() == 6)
                                 {
                                    curTable.commSuccess(false);
                                 }
                                 else if (writeRsp.getResponseCommand() == 21)
                                 {
                                    switch (writeRsp.getResponseCode())
                                    {
                                       case 1:
                                          {
                                             errorMessage = "Command not implemented.";
                                             break;
                                          }
                                       case 4:
                                          {
                                             errorMessage = "Table not defined.";
                                             break;
                                          }
                                       case 9:
                                          {
                                             errorMessage = "POC function does not exist.";
                                             break;
                                          }
                                       case 10:
                                          {
                                             errorMessage = "Block not defined.";
                                             break;
                                          }
                                       case 16:
                                          {
                                             errorMessage = "Access denied.";
                                             break;
                                          }
                                       case 18:
                                          {
                                             errorMessage = "Invalid configuration parameter.";
                                             break;
                                          }
                                       default:
                                          {
                                             errorMessage = "Unknown error.";
                                             break;
                                          }
                                    }
                                 }
                                 else
                                 {
                                    errorMessage = "Unknown error."
                                       + " Response from write table command is neither 0x15 nor 0x06.";
                                 }
                              }
                              else
                              {
                                 errorMessage = "Unknown error."
                                    + " Response from write table command is null.";
                              }

                           } // end of if block to see if block has any data
                           // for it

                           if (errorMessage != null)
                           {
                              ccnMessageLog.trace("Download "
                                 + curTable.getCcnDevice().getDeviceName() + "|"
                                 + curTable.getTableName() + "| is unsuccessful.\n" + errorMessage);
                           }
                        } // send block loop ( for l ...)
                     } // tableType 0x503 .. 0x505
                     else
                     {
                        // The skip is only traced; the learn status is not updated for this table.
                        ccnMessageLog.trace("<CcnPointConfigDownloadRequest fidTable: "
                           + curTable.getTableType() + " skipped... tableType not in valid range");
                     }
                  } // else if instanceof BCcnFidTable
                  else
                  {
                     // Reached for any other kind of BCcnTable, which is reported through the
                     // learn status and not downloaded.
                     dev.setLearnStatus("Download-> Table " + curTable.getTableName()
                        + " Skipped ... not Pic/Poc/Data table");
                  }
               }
            } // extract blocks
         } // next table

      } // try

      catch (Exception e)
      {
         // The exception is printed and not rethrown, so the caller sees no failure; the tables
         // after the failing one are not processed.
         e.printStackTrace();
      }
      finally
      {
         // Completion is reported and the status is then reset to Idle, whether the loop finished
         // or an exception ended it.
         dev.setLearnStatus("Download-> CcnDevice " + dev.getDeviceName() + " ... Complete");
         ccnMessageLog.trace("<CcnPointConfigDownloadRequest: complete");
         dev.setLearnStatus("Idle");
      }
   }

   /**
    * private method to check if the block at blockNum can be written, based on
    * the passed in blockAccessRights for a table.
    * 
    * @param blockNum
    * 
    * @param blockAccessRights
    * @return boolean
    */

   private boolean isBlockWritePermitted(int blockNum, BCcnByteEntry[] blockAccessRights)
   {
      // The right starts at 0, so a block with no entry in the list counts as not writable.
      byte accessRight = 0x00;
      int r;

      // Only entries below length / 2 are searched; with 16 entries, indexes 0 to 7 are checked.
      // The first entry whose index equals the block number decides.
      for (r = 0; r < blockAccessRights.length / 2; r++)
      {
         if (blockAccessRights[r].getIndex() == blockNum)
         {
            accessRight = (byte) blockAccessRights[r].getValue();
            break;
         }
      }

      // bit 0x02 of the access right grants write access
      ccnMessageLog.trace("<CcnPointConfigDownloadRequest: blockNum/accessRight/test: "
         + blockNum + "/" + accessRight + "/" + ((accessRight & 2) == 2));

      // Only bit 0x02 matters: an access value of 3 permits writing, while 1 or 4 does not.
      if ((accessRight & 2) != 2)
      {
         return false;
      }
      return true;
   }

   /**
    * private method to get a block of bytes that are assumed to be as long as
    * the physical size of the block, i.e. 240 bytes.
    * 
    * @param blocks
    * 
    * @param blockNum
    * @return byte[]
    */
   private byte[] getBlock(BByteArray[] blocks, int blockNum)
   {
      byte[] tBlock;
      // A blank 240-byte array for an empty slot is not stored here; setBlock must be called to
      // keep it. An existing array is returned itself, so edits change the stored block directly.
      if (blocks[blockNum - 1] == null)
      {
         tBlock = new byte[240]; // initialize to expected size
      }
      else
      {
         tBlock = blocks[blockNum - 1].getByteArray();
      }
      return tBlock;
   }

   /**
    * private method to get a block of bytes that are assumed to be of passed in
    * blockSize length, i.e. much shorter than 240 bytes.
    * 
    * @param blocks
    * 
    * @param blockNum
    * @param blockSize
    * @return byte[]
    */

   private byte[] getBlock(BByteArray[] blocks, int blockNum, int blockSize)
   {
      // Copies the first blockSize bytes of the stored block. For an empty slot a 240-byte array
      // is returned regardless of blockSize; the send loops call this only for marked blocks,
      // which setBlock has already stored.
      byte[] tBlock = new byte[blockSize];
      if (blocks[blockNum - 1] == null)
      {
         tBlock = new byte[240]; // initialize to expected size
      }
      else
      {
         byte[] xBlock = blocks[blockNum - 1].getByteArray();
         for (int i = 0; i < tBlock.length; i++)
         {
            tBlock[i] = xBlock[i];
         }
      }

      ccnMessageLog.trace("<CcnPointConfigDownloadRequest: getBlock: blockNum|tBlock.length="
         + blockNum + "|" + tBlock.length);

      return tBlock;
   }

   /**
    * private method to set the byteArray at blockNum
    * 
    * @param blocks
    * 
    * @param blockNum
    * @param block
    */

   private void setBlock(BByteArray[] blocks, int blockNum, byte[] block)
   {
      // An empty slot gets a new BByteArray wrapping the array; otherwise the existing wrapper is
      // given the new array, so the block keeps its slot either way.
      if (blocks[blockNum - 1] == null)
      {
         blocks[blockNum - 1] = new BByteArray(block);
      }
      else
      {
         blocks[blockNum - 1].setByteArray(block);
      }
   }

   /**
    * private method to read a block of a FID table from the device, trying up
    * to three times. A NAK response, or an ACK response matching the requested
    * table, instance and block, is returned at once.
    * 
    * @param curTableType
    * @param curTableInstance
    * @param curBlock
    * @return the last response received, or null
    */

   private CcnResponseMessage getBlockDataFromTable(int curTableType, int curTableInstance,
      int curBlock)
   {
      // The request is addressed with this device's element and bus numbers, and the table type,
      // instance and block are narrowed to the sizes CcnTableDef takes.
      int curBusNo = dev.getBusNo();
      int curElemNo = dev.getElemNo();
      CcnResponseMessage rsp = new CcnResponseMessage();

      // Up to three attempts are made; a null response or an ACK for another table, instance or
      // block leads to another attempt.
      for (int i = 0; i < 3; i++)
      {
         rsp = new CcnResponseMessage();
         CcnReadTableRequest req = new CcnReadTableRequest(new CcnTableDef((byte) curElemNo,
            (byte) curBusNo, null, (short) curTableType, (byte) curTableInstance,
            (byte) curBlock, (byte) 0x00, (byte) 0x00));
         rsp = dev.getCcnNetwork().getCcnComm().ccnAsyncRequest().sendAsyncRequest(req);

         // A NAK is returned at once without retrying; the FID caller still uses its data as the
         // starting block.
         if (rsp != null && rsp.getResponseCommand() == 21)
         {
            return rsp;
         }

         // if we got the correct response, return it
         else if ((rsp != null) && (rsp.getResponseCommand() == 6)
            && (curBlock == rsp.getBlock()) && (curTableInstance == rsp.getTableInstance())
            && (curTableType == rsp.getTableType()))
         {
            return rsp;
         }

      }
      // After three attempts without a match, the last response is logged and returned, even if it
      // was an ACK for a different block; a null result is logged separately.
      if (rsp != null)
      {
         ccnMessageLog.trace("\n****  pointConfigDownload... return from block read, device: "
            + curBusNo + "," + curElemNo + " for table= " + Integer.toHexString(curTableType)
            + "," + curTableInstance + " curBlock= " + curBlock + " blockLen= "
            + rsp.getBlockLen());
      }

      if (rsp == null)
      {
         ccnMessageLog.trace("\n****  pointConfigDownload... "
            + "getBlockDataFromTable failed to get block from " + "block read, device: "
            + curBusNo + "," + curElemNo + " for table= " + Integer.toHexString(curTableType)
            + "," + curTableInstance + " curBlock= " + curBlock);
      }
      return rsp;
   }

   /**
    * Instance field initialized before the constructor body runs, so every method, including
    * execute, can log through it.
    */
   Log ccnMessageLog = Log.getLog("CCNMessagesLog");

}
