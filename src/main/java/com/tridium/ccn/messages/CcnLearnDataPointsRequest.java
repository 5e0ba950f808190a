/*
 * Learns the data points of one CCN data table from a device. execute walks a range of value
 * blocks, interrogates each block, and decodes its bytes into point entries modelled on the parent
 * POC table's learned points. New entries are then added to the table's point list. Block 2 of
 * table type 1556 goes through a time-schedule path that also rebuilds the table's schedule list.
 * The decoded entries pass between execute and the decode helpers through the pointEntries field.
 */
package com.tridium.ccn.messages;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.components.BCcnPointEntry;
import com.tridium.ccn.components.BCcnTimeScheduleEntry;
import com.tridium.ccn.exceptions.CcnException;
import com.tridium.ccn.job.BCcnLearnDataPointsJob;
import com.tridium.ccn.tables.BCcnDataTable;
import com.tridium.ccn.tables.BCcnDataTableWithTimeSchedule;
import com.tridium.ccn.tables.BCcnPocTable;
import com.tridium.ccn.util.AsynchronousRequest;
import com.tridium.ccn.util.CcnRspDataUtil;
import com.tridium.ccn.util.CcnUtil;

import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.sys.LocalizableRuntimeException;

public class CcnLearnDataPointsRequest
    implements AsynchronousRequest, CcnMessageConst
{

    /**
     * Any non-null table passes the first check. A table that also carries a time schedule is kept
     * a second time under its narrower type. In that case ccnPocTable ends up taken from the
     * second branch.
     */
    public CcnLearnDataPointsRequest(BCcnDevice device, BCcnDataTable dataTable, BCcnLearnDataPointsJob learnJob)
    {
        if (dataTable instanceof BCcnDataTable)
        {
            ccnDataTable = dataTable;
            ccnPocTable = ccnDataTable.getParentPoc();
        }
        if (dataTable instanceof BCcnDataTableWithTimeSchedule)
        {
            ccnDataTableWTS = (BCcnDataTableWithTimeSchedule)dataTable;
            ccnPocTable = ccnDataTableWTS.getParentPoc();
        }
        ccnDevice = device;
        job = learnJob;
    }

    public void execute()
    {
        // Nothing is read from a device whose status is not ok; a localized error from the "ccn"
        // lexicon is thrown instead.
        if (!ccnDevice.isDeviceStatusOk())
            throw new LocalizableRuntimeException("ccn", "CcnLearnPoint.add");
        int tableInstance = ccnDataTable.getTableInstance();
        int dataBlock = ccnDataTable.getDataBlock();
        int endBlock = dataBlock;
        int tableType = ccnDataTable.getTableType();
        int pocDataTableType = ccnPocTable.getDataTableType();
        int pocTableType = ccnPocTable.getTableType();
        int startBlock;
        // block 255 means: learn the whole block range declared by the POC table
        if (dataBlock == 255)
        {
            startBlock = ccnPocTable.getDataTableStartBlock();
            endBlock = ccnPocTable.getDataTableEndBlock();
        } else
        {
            startBlock = dataBlock;
        }
        // The loop stops once block passes endBlock, so a start above the end processes no blocks.
        int block = startBlock;
        do
        {
            if (block > endBlock)
                break;
            int currentBlock = block;
            // Progress uses integer division: with endBlock 4 and block 2 it reports (200+1)/5 =
            // 40.
            job.progress((100 * block + 1) / (endBlock + 1));
            // This path works through ccnDataTableWTS, which the constructor sets only for a table
            // with a time schedule.
            if (tableType == 1556 && currentBlock == 2)
            {
                // The default response is non-null. When the table and POC type checks fail, the
                // block still counts as answered but nothing is decoded. Only a null result from
                // the interrogation skips the block.
                CcnResponseMessage dataBlockResponse = new CcnResponseMessage();
                ccnMessageLog.trace("<CcnCreateDataTablesRequest: interrogateTableForPointData data" + ccnDevice.getBusNo() + "|" + ccnDevice.getElemNo() + "|" + tableType + "|" + tableInstance + "|" + currentBlock + " >");
                if (tableType == pocDataTableType && pocTableType == ccnDataTable.getPocTableType())
                    dataBlockResponse = CcnUtil.interrogateDataTableForPointData(ccnDevice, tableType, tableInstance, currentBlock);
                if (dataBlockResponse != null)
                {
                    // A fresh array is made for each block, sized to the POC learn count. Slots
                    // left null by an early decode stop are skipped below.
                    pointEntries = new BCcnPointEntry[ccnPocTable.getPointLearnCount()];
                    ccnMessageLog.trace("<CcnCreateDataTablesRequest: convertBlockDataToTableData " + tableType + "|" + tableInstance + "|" + pointEntries.length + "|" + dataBlockResponse.getBlockLen() + " >");
                    if (tableType == pocDataTableType && pocTableType == ccnDataTable.getPocTableType())
                        convertBlockDataToDataTableData(tableType, dataBlockResponse, currentBlock);
                    for (int pointIndex = 0; pointIndex < pointEntries.length; pointIndex++)
                        if (pointEntries[pointIndex] != null && !pointEntries[pointIndex].getFieldName().trim().equalsIgnoreCase(""))
                            addLearnedPointsToDataTableTimeSchedule(ccnDataTableWTS, pointEntries[pointIndex]);

                    // Schedules built from this block's entries replace the table's whole schedule
                    // list.
                    BCcnTimeScheduleEntry timeSchedules[] = CcnRspDataUtil.buildTimeSchedules(pointEntries);
                    ccnMessageLog.trace("CcnLearnDataPointsRequest::" + timeSchedules.length);
                    ccnDataTableWTS.getTimeScheduleList().setTimeScheduleList(timeSchedules);
                }
            } else
            {
                CcnResponseMessage blockResponse = new CcnResponseMessage();
                if (tableType == pocDataTableType && pocTableType == ccnDataTable.getPocTableType())
                    blockResponse = CcnUtil.interrogateDataTableForPointData(ccnDevice, tableType, tableInstance, currentBlock);
                if (blockResponse != null)
                {
                    pointEntries = new BCcnPointEntry[ccnPocTable.getPointLearnCount()];
                    if (tableType == pocDataTableType && pocTableType == ccnDataTable.getPocTableType())
                        convertBlockDataToDataTableData(tableType, blockResponse, currentBlock);
                    for (int pointIndex = 0; pointIndex < pointEntries.length; pointIndex++)
                        if (pointEntries[pointIndex] != null && !pointEntries[pointIndex].getFieldName().trim().equalsIgnoreCase(""))
                            addLearnedPoints(ccnDataTable, pointEntries[pointIndex]);

                    // Records the array length, which can exceed the number of points actually
                    // added.
                    ccnDataTable.setPointLearnCount(pointEntries.length);
                }
            }
            block++;
        } while (true);
    }

    /**
     * A point counts as already learned when its escaped, trimmed name, description, value block
     * and field index all match an existing child. Names and descriptions are compared without
     * regard to case. A new point is stored as a fresh entry that takes the network's display
     * metric.
     */
    void addLearnedPoints(BCcnDataTable dataTable, BCcnPointEntry point)
    {
        boolean learnedAlready = false;
        BCcnPointEntry learnedPoints[] = (BCcnPointEntry[])dataTable.getPointList().getChildren(BCcnPointEntry.class);
        for (int i = 0; i < learnedPoints.length; i++)
            if (learnedPoints[i].getFieldName().equalsIgnoreCase(SlotPath.escape(point.getFieldName()).trim()) && learnedPoints[i].getDescription().equalsIgnoreCase(point.getDescription()) && learnedPoints[i].getValueBlock() == point.getValueBlock() && learnedPoints[i].getFieldIndex() == point.getFieldIndex())
            {
                learnedAlready = true;
                break;
            }

        if (!learnedAlready && point != null)
            dataTable.getPointList().add(SlotPath.escape((new StringBuilder()).append(point.getFieldIndex()).append(point.getFieldName().trim()).append("_").append(point.getPointDataType()).append("_").append(point.getDescription()).append("_").append(point.getConfigFlags()).append("_").append(point.getDiscreteTextOffset()).toString()), new BCcnPointEntry(point.getFieldIndex(), SlotPath.escape(point.getFieldName()).trim(), point.getPointDataType(), ccnDevice.getCcnNetwork().getDisplayMetric(), point.getDisplayDigits(), point.getFieldByteCount(), point.getDiscreteTextOffset(), point.getConfigFlags(), point.getUnits(), point.getPointValue(), point.getValueBlock(), point.getValueBlockOffset(), point.getAlrmStatus().getOrdinal(), point.getForceLevel().getOrdinal(), point.getLoLimit(), point.getLoLimitBlock(), point.getLoLimitBlockOffset(), point.getHiLimit(), point.getHiLimitBlock(), point.getHiLimitBlockOffset(), point.getVariableNo(), point.getDescription(), point.getForceableFlag(), point.getPointType()));
    }

    /**
     * Duplicates here are matched on field name, ignoring case, and field index only. The given
     * entry itself is added, under a slot name without the field index.
     */
    void addLearnedPointsToDataTableTimeSchedule(BCcnDataTableWithTimeSchedule tableWithSchedule, BCcnPointEntry point)
    {
        boolean learnedAlready = false;
        BCcnPointEntry learnedPoints[] = (BCcnPointEntry[])tableWithSchedule.getPointList().getChildren(BCcnPointEntry.class);
        for (int i = 0; i < learnedPoints.length; i++)
            if (learnedPoints[i].getFieldName().equalsIgnoreCase(point.getFieldName()) && learnedPoints[i].getFieldIndex() == point.getFieldIndex())
            {
                learnedAlready = true;
                break;
            }

        if (!learnedAlready)
            tableWithSchedule.getPointList().add(SlotPath.escape((new StringBuilder()).append(point.getFieldName().trim()).append("_").append(point.getPointDataType()).append("_").append(point.getDescription()).append("_").append(point.getConfigFlags()).append("_").append(point.getDiscreteTextOffset()).toString()), point);
    }

    /**
     * Keeps one schedule per period number, compared without regard to case, stored under the
     * escaped period number.
     */
    void addTimeScheduleList(BCcnDataTableWithTimeSchedule tableWithSchedule, BCcnTimeScheduleEntry schedule)
    {
        boolean learnedAlready = false;
        BCcnTimeScheduleEntry learnedSchedules[] = (BCcnTimeScheduleEntry[])tableWithSchedule.getLearnedTimeSchedules().getChildren(BCcnTimeScheduleEntry.class);
        for (int i = 0; i < learnedSchedules.length; i++)
            if (learnedSchedules[i].getPeriodNo().equalsIgnoreCase(schedule.getPeriodNo()))
            {
                learnedAlready = true;
                break;
            }

        if (!learnedAlready)
            tableWithSchedule.getLearnedTimeSchedules().add(SlotPath.escape(schedule.getPeriodNo()), schedule);
    }

    /**
     * Field i is copied from the i-th learned special point of the POC table, stamped with the
     * value block, and decoded at a running byte offset. The master list is expected to hold at
     * least as many children as pointEntries has slots. Decoding stops at the first field that
     * does not fit, leaving later slots null.
     */
    private void convertBlockDataToDataTableData(int tableType, CcnResponseMessage dataBlockResponse, int valueBlock)
    {
        int fieldCount = pointEntries.length;
        int offset = 0;
        ccnMessageLog.trace("\n****  CcnCreateDataTablesRequest... start convertBlockDataToTableData: " + tableType + "|" + fieldCount);
        BCcnPointEntry pointMasters[] = (BCcnPointEntry[])ccnPocTable.getLearnedSplPoints().getChildren(BCcnPointEntry.class);
        for (int index = 0; index < fieldCount; index++)
        {
            // pointEntry only holds the entry being decoded in the current iteration.
            pointEntry = new BCcnPointEntry(pointMasters[index]);
            pointEntry.setValueBlock((byte)valueBlock);
            int nextOffset = getDataBlock_Data(tableType, fieldCount, pointEntry, dataBlockResponse, offset);
            if (nextOffset == -1)
                break;
            offset = nextOffset;
            pointEntries[index] = pointEntry;
        }

    }

    /**
     * Returns the offset just past the decoded field, or -1 when the response is missing, its
     * command is not 6, or the field would run past the data. For example, a block length of 23
     * gives 20 data bytes. A 2-byte field at offset 18 fits and returns 20; a further 2-byte field
     * at 20 needs 22 and returns -1.
     */
    private int getDataBlock_Data(int tableType, int fieldCount, BCcnPointEntry entry, CcnResponseMessage response, int offset)
    {
        if (response != null && response.getResponseCommand() == 6)
        {
            // Three bytes of the block length are not counted as field data.
            int dataLen = response.getBlockLen() - 3;
            int byteCount = entry.getFieldByteCount();
            if (offset + byteCount <= dataLen)
            {
                try
                {
                    entry.setPointValue(CcnRspDataUtil.getValue(response, offset, entry));
                    entry.setValueBlockOffset(offset);
                }
                catch (CcnException e)
                {
                    ccnMessageLog.error("<CcnCreateDataTablesRequest: Data table getDataBlock_Data ERROR: " + e);
                }
                offset += byteCount;
                return offset;
            } else
            {
                return -1;
            }
        } else
        {
            return -1;
        }
    }

    BCcnDevice ccnDevice;
    BCcnDataTable ccnDataTable;
    BCcnPocTable ccnPocTable;
    BCcnDataTableWithTimeSchedule ccnDataTableWTS;
    /**
     * Results for the block being processed, filled by convertBlockDataToDataTableData and read
     * back in execute.
     */
    BCcnPointEntry pointEntries[];
    private BCcnPointEntry pointEntry;
    BCcnLearnDataPointsJob job;
    /**
     * Trace and error output for all steps of the learn goes to this shared log.
     */
    Log ccnMessageLog = Log.getLog("CCNMessagesLog");
}
