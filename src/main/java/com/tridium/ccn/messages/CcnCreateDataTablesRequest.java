/*
 * Learns data tables for a CCN device's POC table. For each selected table entry and each data
 * block in range, it finds or creates a table component under the POC, reads that block from the
 * device, decodes its fields into point entries and adds them to the table's point list. execute
 * drives the whole run: convertBlockDataToDataTableData and getDataBlock_Data fill the shared
 * pointEntries array, execute hands those entries to the add methods, and the two find methods
 * look up existing children by name and block. Refresh, fetch and upload runs force the POC's
 * overwrite flag on and restore it in a finally block, and a refresh then rechecks existing proxy
 * points through updateCreatedPoints.
 */
package com.tridium.ccn.messages;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.BCcnNetwork;
import com.tridium.ccn.components.BCcnPointEntry;
import com.tridium.ccn.components.BCcnTableEntry;
import com.tridium.ccn.components.BCcnTimeScheduleEntry;
import com.tridium.ccn.exceptions.CcnException;
import com.tridium.ccn.job.BCcnAddDataTablesJob;
import com.tridium.ccn.point.BCcnInputProxy;
import com.tridium.ccn.point.BCcnProxyExt;
import com.tridium.ccn.tables.BCcnDataTable;
import com.tridium.ccn.tables.BCcnDataTableWithTimeSchedule;
import com.tridium.ccn.tables.BCcnPocTable;
import com.tridium.ccn.util.AsynchronousRequest;
import com.tridium.ccn.util.CcnRspDataUtil;
import com.tridium.ccn.util.CcnUtil;

import java.util.Vector;

import javax.baja.job.BJobState;
import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.LocalizableRuntimeException;

/**
 *
 * Creates data tables under a POC table and learns the points of each
 * data table block from the device.
 *
 */


public class CcnCreateDataTablesRequest implements AsynchronousRequest, CcnMessageConst
{
	/**
	 * @param newPocTable - selected POC
	 * @param tableList - tables to learn
	 */
	public CcnCreateDataTablesRequest(BCcnPocTable newPocTable,
			BCcnTableEntry[] tableList, BCcnAddDataTablesJob j)
	{
		// Job-driven construction: progress and cancellation are checked through the job, and
		// refresh, fetch and upload keep their false defaults. Device and network are resolved
		// once from the POC and reused for every block.
		this.newPocTable = newPocTable;
		learnedDataTableEntries = tableList;

		this.job = j;
		ccnDevice = newPocTable.getCcnDevice();
		ccnNetwork = ccnDevice.getCcnNetwork();
	}

	/**
	 * Refresh, fetch and upload construction: job stays null, so execute reports no progress,
	 * never checks cancellation, and logs exceptions without rethrowing them.
	 */
	public CcnCreateDataTablesRequest(BCcnPocTable newPocTable,
			BCcnTableEntry[] tableList, BCcnDataTable table, boolean refresh, boolean fetch,
			boolean upload)
	{
		this.newPocTable = newPocTable;
		learnedDataTableEntries = tableList;
		ccnDevice = newPocTable.getCcnDevice();
		ccnNetwork = ccnDevice.getCcnNetwork();

		this.refresh = refresh;
		this.fetch = fetch;
		this.upload = upload;
		
		// function only labels the learn status text written at the end of execute, for example
		// "Create-> Complete".
		if(upload) {
			function = "Upload";
		}
		else {
			function = "Create";
		}

		refreshedTable = table;
	}

	/**
	 * Builds data tables
	 */
	@Override
	public void execute()
	{
		// bail if device status is bogus
		if (!ccnDevice.isDeviceStatusOk())
			throw new LocalizableRuntimeException("ccn",
					"CcnCreateDataTable.add");

		// Force overwrite while refreshing, fetching or uploading; restored afterwards.
		boolean curPocOverwriteState = false;
		boolean completed = false;
		// The saved flag must be captured before forcing overwrite, because the finally block
		// writes it back even if learning throws part way.
		if(refreshedTable != null || fetch || upload)
		{			
			curPocOverwriteState = newPocTable.getOverwriteExisting();
			newPocTable.setOverwriteExisting(true);
		}

		/*
		 * For each tableEntry in the array, get the block count, and loop
		 * through blocks, calling the respective interrogation method
		 */
		try
		{
			ccnMessageLog.trace("<CcnCreateDataTablesRequest tables: "
					+ learnedDataTableEntries.length + " >");

			// Collects only tables created in this run; existing tables that are reused or
			// overwritten are not added.
			dataTablesAdded = new Vector<BCcnDataTable>();

			for (int iCount = 0; iCount < learnedDataTableEntries.length; iCount++)
			{
				// Progress uses integer division: with 3 entries, iCount 0 gives 1/4 = 0 and
				// iCount 2 gives 201/4 = 50.
				BCcnTableEntry ccnDataTable = learnedDataTableEntries[iCount];

				// Get table properties needed for getting point data.
				int dataTableType = ccnDataTable.getTableType();
				int dataTableInstance = ccnDataTable.getTableInstance();
				int blockCount = ccnDataTable.getBlockCount();

				// Handle 'ALL' data blocks.
				int dataTableStrBlock = newPocTable.getDataTableBlock();
				// By default a single block is learned, so the inner loop runs exactly once with
				// the POC's selected block.
				int dataTableEndBlock = dataTableStrBlock;

				// Report progress when running as a job.
				if (job != null)
					job.progress((100 * iCount + 1)
							/ (learnedDataTableEntries.length + 1));
				// cancel if the job is no longer running
				if (job != null && (!job.isAlive() || job.getJobState() == BJobState.canceled)) {
					// Breaking here leaves tables learned for earlier entries in place; the
					// finally block still restores the overwrite flag and sets the learn status.
					job.setJobState(BJobState.canceled);
					break;
				}

				// 255 selects every block from the POC's start block to its end block, inclusive.
				if (dataTableStrBlock == 255)
				{
					// Set the block from start to end
					dataTableStrBlock = newPocTable.getDataTableStartBlock();
					dataTableEndBlock = newPocTable.getDataTableEndBlock();
				}

				for (int jCount = dataTableStrBlock; jCount <= dataTableEndBlock; jCount++)
				{
					int dataTableBlock = jCount;
					// The name is re-read for every block because the steps below rewrite
					// dataTableName, for example by appending a block suffix.
					String dataTableName = ccnDataTable.getTableName().trim();

					boolean isNewDataTable = false;
					pointsVector = new Vector<Object>();
					// Only type 1556 at block 2 is built as a time-schedule table; every other
					// type and block becomes a plain BCcnDataTable.
					if (dataTableType == 1556 && dataTableBlock == 2)
					{
						// Check if a CcnDataTableWithTimeSchedule with this
						// name already exist.
						BCcnDataTableWithTimeSchedule existingTimeScheduleTable = findCcnDataTableWithTimeSchedule(
								newPocTable, dataTableName, dataTableBlock);

						// The lookup matches on table name, ignoring case, together with block
						// number, so the same table learned at another block does not count as
						// existing.
						if (existingTimeScheduleTable == null)
						{
							isNewDataTable = true;
							dataTableWithTimeSchedule = new BCcnDataTableWithTimeSchedule(
									ccnDataTable);

							// Slot names must start with a letter: an empty name becomes "T" and a
							// name like "3ABC" becomes "T_3ABC" before makeValidName.
							if (dataTableName.length() == 0)
								dataTableName = "T";

							if (!Character
									.isLetter(dataTableName.charAt(0)))
								dataTableName = "T" + "_" + dataTableName;

							dataTableName = CcnUtil
									.makeValidName(dataTableName);

							// The create count grows only for newly built tables, not for existing
							// ones that are overwritten.
							newPocTable
									.setDataTableCreateCount(newPocTable
											.getDataTableCreateCount() + 1);
							dataTablesAdded
									.addElement(dataTableWithTimeSchedule);

							newPocTable.add(dataTableName,
									dataTableWithTimeSchedule);
						}
						else

						{
							dataTableWithTimeSchedule = existingTimeScheduleTable;
						}

						// Set the CCN Data Table factory specific properties
						if (isNewDataTable
								|| newPocTable.getOverwriteExisting())
						{
							// An existing table is left untouched unless overwrite is on, which
							// execute forces during refresh, fetch and upload.
							dataTableWithTimeSchedule
									.setPreMetricDisplay(ccnDevice
											.getCcnNetwork().getDisplayMetric());
							dataTableWithTimeSchedule
									.setCurMetricDisplay(ccnDevice
											.getCcnNetwork().getDisplayMetric());
							dataTableWithTimeSchedule
									.setTableType(dataTableType);
							dataTableWithTimeSchedule
									.setTableTypeString("Time_Schedules");
							dataTableWithTimeSchedule
									.setTableInstance(dataTableInstance);
							dataTableWithTimeSchedule
									.setTableNum(ccnDataTable.getTableNum());
							dataTableWithTimeSchedule
									.setDataBlock(dataTableBlock);
							dataTableWithTimeSchedule
									.setTableName(ccnDataTable.getTableName());
							dataTableWithTimeSchedule
									.setTableBlockCount(blockCount);
							dataTableWithTimeSchedule
									.setPointLearnCount(ccnDataTable
											.getPointCount());

							CcnResponseMessage dataBlockResponse = new CcnResponseMessage();

							ccnMessageLog
									.trace("<CcnCreateDataTablesRequest: interrogateTableForPointData data"
											+ ccnDevice.getBusNo()
											+ "|"
											+ ccnDevice.getElemNo()
											+ "|"
											+ dataTableType
											+ "|"
											+ dataTableInstance
											+ "|" + dataTableBlock + " >");
							// A null response skips point learning for this block, but the table
							// properties set above remain.
							dataBlockResponse = CcnUtil
									.interrogateDataTableForPointData(
											ccnDevice, dataTableType,
											dataTableInstance, dataTableBlock);

							if (dataBlockResponse != null)
							{

								// Create a points entry array of
								// pointLearnCount elements, and
								// interrogate the table for point data.
								pointEntries = new BCcnPointEntry[newPocTable
										.getPointLearnCount()];
								// The array is sized from the POC's point learn count, not the
								// table entry's count, and the conversion fills it from the POC's
								// learned special points.
								ccnMessageLog
										.trace("<CcnCreateDataTablesRequest: convertBlockDataToTableData "
												+ dataTableType
												+ "|"
												+ dataTableInstance
												+ "|"
												+ pointEntries.length
												+ "|"
												+ dataBlockResponse
														.getBlockLen()
												+ " >");
								convertBlockDataToDataTableData(dataTableType,
										dataBlockResponse, dataTableBlock);
								// Entries with a blank field name are skipped; each remaining
								// entry is stored directly in the time-schedule point list.
								for (int iPointCount = 0; iPointCount < pointEntries.length; iPointCount++)
								{

									if (!pointEntries[iPointCount]
											.getFieldName().trim()
											.equalsIgnoreCase(""))
										addLearnedPointsToDataTableTimeSchedule(pointEntries[iPointCount]);
								}

								// The schedules are built from the full pointEntries array,
								// including entries with blank field names.
								BCcnTimeScheduleEntry[] timeScheduleEntries = CcnRspDataUtil
										.buildTimeSchedules(pointEntries);

								// Save the Time Schedules
								dataTableWithTimeSchedule
										.getTimeScheduleList()
										.setTimeScheduleList(timeScheduleEntries);

								ccnMessageLog
										.trace("<CcnCreateDataTablesRequest: PointLearnCount "
												+ newPocTable
														.getPointLearnCount()
												+ "|"
												+ pointEntries.length
												+ " >");
								// The learn count recorded is the array length, not how many
								// points were actually added.
								dataTableWithTimeSchedule
										.setPointLearnCount(pointEntries.length);

							}
						}
					}
					else
					{
						// Check if a CcnDataTable with this name already exist.
						BCcnDataTable existingDataTable = findCcnDataTable(
								newPocTable, dataTableName, dataTableBlock);
						// Same name-and-block lookup as the time-schedule branch, but only plain
						// BCcnDataTable children match.
						if (existingDataTable == null)
						{
							isNewDataTable = true;
							dataTable = new BCcnDataTable(ccnDataTable);

							if (dataTableName.length() == 0)
								dataTableName = "T";

							if (!Character
									.isLetter(dataTableName.charAt(0)))
								dataTableName = "T" + "_" + dataTableName;

							// check if this data table block is part of a
							// series. Append its position in the series to differentiate it.
							if (dataTableStrBlock != dataTableEndBlock)
								dataTableName = dataTableName + "_"
										+ (jCount - dataTableStrBlock + 1);

							// For example, with blocks 1 to 3 and a table named "3ABC", block 2
							// becomes "T_3ABC_2" before makeValidName.
							dataTableName = CcnUtil
									.makeValidName(dataTableName);

							newPocTable
									.setDataTableCreateCount(newPocTable
											.getDataTableCreateCount() + 1);
							// The new table is counted and recorded even when the check below
							// finds a slot of that name and does not attach it.
							dataTablesAdded.addElement(dataTable);

							// Add the table to POC.

							if (newPocTable.get(dataTableName) == null)

							{

								newPocTable.add(dataTableName, dataTable);
							}

						}
						else
						{
							dataTable = existingDataTable;
						}

						// Set the CCN Data Table factory specific properties
						if (isNewDataTable
								|| newPocTable.getOverwriteExisting())
						{
							dataTable.setPreMetricDisplay(ccnNetwork
									.getDisplayMetric());
							dataTable.setCurMetricDisplay(ccnNetwork
									.getDisplayMetric());
							dataTable.setTableType(dataTableType);
							// Plain tables take their type string from their group description,
							// while time-schedule tables use a fixed string.
							dataTable.setTableTypeString(dataTable.getGroup()
									.getTableGroupDescription());
							dataTable.setTableInstance(dataTableInstance);
							dataTable.setTableNum(ccnDataTable.getTableNum());
							dataTable.setDataBlock(dataTableBlock);
							dataTable.setTableName(ccnDataTable.getTableName());
							dataTable.setTableBlockCount(blockCount);
							dataTable.setPointLearnCount(ccnDataTable
									.getPointCount());

							CcnResponseMessage dataBlockResponse = new CcnResponseMessage();
							dataBlockResponse = CcnUtil
									.interrogateDataTableForPointData(
											ccnDevice, dataTableType,
											dataTableInstance, dataTableBlock);

							if (dataBlockResponse != null)
							{
								// Create a points entry array of
								// pointLearnCount elements, and
								// interrogate the table for point data.
								pointEntries = new BCcnPointEntry[newPocTable
										.getPointLearnCount()];
								ccnMessageLog
										.trace("<CcnCreateDataTablesRequest: convertBlockDataToTableData "
												+ dataTableType
												+ "|"
												+ dataTableInstance
												+ "|"
												+ pointEntries.length
												+ "|"
												+ dataBlockResponse
														.getBlockLen()
												+ " >");
								convertBlockDataToDataTableData(dataTableType,
										dataBlockResponse, dataTableBlock);
								// Each point with a non-blank field name is added; slots left
								// null by an early stop in the conversion are skipped.
								for (int iPointCount = 0; iPointCount < pointEntries.length; iPointCount++)
								{
									if (pointEntries[iPointCount] != null && !pointEntries[iPointCount]
											.getFieldName().trim()
											.equalsIgnoreCase(""))
										addLearnedPoints(dataTable,
												pointEntries[iPointCount]);
								}

								dataTable
										.setPointLearnCount(pointEntries.length);
							}
						}

					}
				}
			}
			// Reached only when every table was processed or the loop was left by cancellation, so
			// the status reads Complete in both cases.
			completed = true;
		}

		catch (Exception e)
		{
			// With a job the error is rethrown wrapped, so the job sees the failure; without one
			// it is only logged, and the status reads Failed.
			ccnMessageLog.error("<CcnCreateDataTablesRequest: Exception e "
					+ e + " >");
			e.printStackTrace();
			if (job != null)
				throw new RuntimeException(e);
		}
		finally
		{
			// Restore the overwrite state saved above.
			if(refreshedTable != null || fetch || upload)
			{
				// Runs whether or not learning failed, so the POC never keeps the forced overwrite
				// flag.
				newPocTable.setOverwriteExisting(curPocOverwriteState);
				// Clearing fetch makes a later execute on this request run without forced
				// overwrite unless refresh or upload still apply.
				fetch = false;
			}
			
			// Upload runs do not touch the learn status; all other runs briefly show "<function>->
			// Complete" (or "-> Failed" after an error) and then settle on "Idle".
			if(!upload)
			{
				newPocTable.setLearnStatus(""+function+(completed ? "-> Complete" : "-> Failed"));
				newPocTable.setLearnStatus("Idle");
			}
		}

		// refresh the points of the refreshed table
		if (refresh && refreshedTable != null)
		{
			// Runs only after a normal return from the block above; a rethrown exception skips the
			// point refresh.
			updateCreatedPoints(refreshedTable);

			refresh = false;
			refreshedTable = null;
		}
	}

	private void updateCreatedPoints(BCcnDataTable table)
	{
		// The status is set back to Idle only on the early return; after the points request runs
		// it keeps whatever that request leaves.
		table.setLearnStatus("Update created points...");		

		Vector<BCcnProxyExt> vObject = new Vector<BCcnProxyExt>();
		// Fills vObject with the proxy extensions already created under the table.
		table.getExistingObjectArray(table, vObject);

		if (vObject.size() <= 0)
		{
			table.setLearnStatus("Idle");
			return;
		}

		// Fault the existing points that are not in the point list
		BCcnProxyExt[] objectArray = new BCcnProxyExt[vObject.size()];
		vObject.copyInto(objectArray);

		BCcnPointEntry[] pointList = table.getPointList().getPointList();

		// make PointEntry array from ProxyExt array and verify they match.
		Vector<BCcnPointEntry> vPointList = new Vector<BCcnPointEntry>();
		// A proxy matches a learned point when both field index and field name, ignoring case,
		// agree; the first match is kept.
		for (int j = 0; j < objectArray.length; j++)
		{
			boolean matchFound = false;
			for (int k = 0; k < pointList.length; k++)
			{
				if (pointList[k].getFieldIndex() == objectArray[j]
						.getFieldIndex()
						&& pointList[k].getFieldName()
								.equalsIgnoreCase(objectArray[j].getFieldName()))
				{
					vPointList.addElement(pointList[k]);
					matchFound = true;
					break;
				}
			}
			// if the point isn't in the list, set the fault flag
			if (!matchFound)
			{
				// The cast assumes every unmatched proxy is an input proxy; faulted proxies are
				// left out of the points request below.
				BCcnInputProxy child = (BCcnInputProxy) objectArray[j];
				child.setFault(true);
			}
		}

		// create an array of existing points to add (don't add faulted points)
		BCcnPointEntry[] aPointList = new BCcnPointEntry[vPointList.size()];
		vPointList.copyInto(aPointList);

		// create points request with the verify flag set
		CcnCreatePointsRequest reqCreatePoints = new CcnCreatePointsRequest(
				table, aPointList, true, true);

		// Runs synchronously on this thread with only the matched entries, so points that are
		// still valid get re-verified.
		reqCreatePoints.execute();

	}

	/**
	 * Scans only direct children and returns the first whose table name, ignoring case, and block
	 * both match, or null.
	 */
	private BCcnDataTable findCcnDataTable(BComponent _poc, String _name,
			int _block)
	{
		BComponent[] childrenHandles = _poc.getChildComponents();
		for (int i = 0; i < childrenHandles.length; i++)
		{
			BComponent nextChild = childrenHandles[i];
			if (nextChild instanceof BCcnDataTable)
			{
				BCcnDataTable tab1 = (BCcnDataTable) nextChild;

				String tName = tab1.getTableName();
				int tBlock = tab1.getDataBlock();
				if (tName.equalsIgnoreCase(_name) && tBlock == _block)
					return tab1;
			}
		}

		return null;
	}

	/**
	 * Same scan as findCcnDataTable, restricted to time-schedule tables.
	 */
	private BCcnDataTableWithTimeSchedule findCcnDataTableWithTimeSchedule(
			BComponent _poc, String _name, int _block)
	{
		BComponent[] childrenHandles = _poc.getChildComponents();
		for (int i = 0; i < childrenHandles.length; i++)
		{
			BComponent nextChild = childrenHandles[i];
			if (nextChild instanceof BCcnDataTableWithTimeSchedule)
			{
				BCcnDataTableWithTimeSchedule tab1 = (BCcnDataTableWithTimeSchedule) nextChild;

				String tName = tab1.getTableName();
				int tBlock = tab1.getDataBlock();
				if (tName.equalsIgnoreCase(_name) && tBlock == _block)
					return tab1;
			}
		}

		return null;
	}

	// Adds interrogated data table points.
	void addLearnedPointsToDataTableTimeSchedule(BCcnPointEntry panel)
	{
		boolean isPointLearntAlready = false;

		// Duplicates are judged by field name alone, ignoring case, so a second point with the
		// same name in this table is dropped.
		BCcnPointEntry[] learnedPoints = (BCcnPointEntry[]) dataTableWithTimeSchedule
				.getPointList().getChildren(BCcnPointEntry.class);
		for (int i = 0; i < learnedPoints.length; i++)
			if (learnedPoints[i].getFieldName().equalsIgnoreCase(
					panel.getFieldName()))
			{
				isPointLearntAlready = true;
				break;
			}

		// Unlike addLearnedPoints, the slot name has no field index prefix and the entry object
		// itself is stored, not a copy.
		if (isPointLearntAlready == false)
		{
			// Slot name combines field name, data type, description,
			// config flags and discrete text offset.

			dataTableWithTimeSchedule.getPointList().add(
					SlotPath.escape(panel.getFieldName().trim()
							+ "_"
							+ panel.getPointDataType()
							+ "_"
							+ panel.getDescription()
							+ "_"
							+ panel.getConfigFlags()
							+ "_"
							+ panel.getDiscreteTextOffset()),
					panel);
		}
	}

	// Adds interrogated data table points.
	void addLearnedPoints(BCcnDataTable dataTable, BCcnPointEntry panel)
	{
		boolean isPointLearntAlready = false;

		// A point counts as already learned only if field name, description and value block all
		// match, so the same field read from another block is added again.
		BCcnPointEntry[] learnedPoints = (BCcnPointEntry[]) dataTable
				.getPointList().getChildren(BCcnPointEntry.class);
		for (int i = 0; i < learnedPoints.length; i++)
			if (learnedPoints[i].getFieldName().equalsIgnoreCase(
					panel.getFieldName())
					&& learnedPoints[i].getDescription().equalsIgnoreCase(
							panel.getDescription())
					&& learnedPoints[i].getValueBlock() == panel
							.getValueBlock())
			{
				isPointLearntAlready = true;
				break;
			}

		if (isPointLearntAlready == false)
		{
			// The field index is prefixed straight onto the field name without a separator, for
			// example index 5 and name "SPT" give "5SPT_" followed by the other parts, then
			// escaped.
			String strPtEntry  = SlotPath.escape(panel.getFieldIndex()
					+ panel.getFieldName().trim()
					+ "_"
					+ panel.getPointDataType()
					+ "_"
					+ panel.getDescription()
					+ "_"
					+ panel.getConfigFlags()
					+ "_"
					+ panel.getDiscreteTextOffset());
			
			// replace an entry already stored under this name
			if(dataTable.getPointList().get(strPtEntry) != null)
				dataTable.getPointList().remove(strPtEntry);
			
			// A fresh entry is stored, copying the learned fields but taking the display metric
			// from the network instead of the learned entry.
			dataTable.getPointList().add(
					strPtEntry,
					new BCcnPointEntry(panel.getFieldIndex(), SlotPath.escape(
							panel.getFieldName()).trim(), panel
							.getPointDataType(), ccnDevice.getCcnNetwork()
							.getDisplayMetric(),
							panel.getDisplayDigits(),
							panel.getFieldByteCount(), panel
									.getDiscreteTextOffset(), panel
									.getConfigFlags(), panel.getUnits(), panel
									.getPointValue(), panel.getValueBlock(),
							panel.getValueBlockOffset(), panel.getAlrmStatus()
									.getOrdinal(), panel.getForceLevel()
									.getOrdinal(), panel.getLoLimit(),
							panel.getLoLimitBlock(), panel
									.getLoLimitBlockOffset(), panel.getHiLimit(),
							panel.getHiLimitBlock(), panel
									.getHiLimitBlockOffset(), panel
									.getVariableNo(), panel.getDescription(),
							panel.getForceableFlag(), panel.getPointType()));
		}
	}

	// Fills pointEntries with values read from the interrogated data block.

	private void convertBlockDataToDataTableData(int tableType,
			CcnResponseMessage dataBlockResponse, int dataBlock)
	{
		// The field count equals the POC's point learn count, so the loop reads a master point for
		// each slot; fewer learned special points than that makes the indexing fail with an
		// exception, which execute catches.
		int tableFieldCount = pointEntries.length;
		int dataBlock_FieldIndex = 0;

		ccnMessageLog
				.trace("\n****  CcnCreateDataTablesRequest... start convertBlockDataToTableData: "
						+ tableType + "|" + tableFieldCount);

		// Master points supply each field's layout, such as its byte count, which decides how far
		// each read advances through the block.
		BCcnPointEntry[] pointMasters = (BCcnPointEntry[]) newPocTable
				.getLearnedSplPoints().getChildren(BCcnPointEntry.class);

		ccnMessageLog
				.trace("convertBlockDataToDataTableData point entries length::"
						+ tableFieldCount
						+ "::master entries length::"
						+ pointMasters.length);

		for (int i = 0; i < tableFieldCount; i++)
		{

			// Each slot gets a copy of its master, so setting the value and offset here does not
			// alter the POC's learned special points.
			pointEntry = new BCcnPointEntry(pointMasters[i]);

			pointEntry.setValueBlock((byte) dataBlock);

			int newIndex = getDataBlock_Data(tableType, tableFieldCount,
					pointEntry, dataBlockResponse, dataBlock_FieldIndex);

			// On -1 the loop stops and this and all later slots stay null, so callers must allow
			// null entries.
			if (newIndex == -1)
				break;

			dataBlock_FieldIndex = newIndex;
			pointEntries[i] = pointEntry;

		}
	}

	/*
	 * Reads the value of one field from the response at the given offset.
	 * Returns the offset of the next field, or -1 if the response is not
	 * usable or the field does not fit.
	 */
	private int getDataBlock_Data(int tableType, int fieldIndex,
			BCcnPointEntry entry, CcnResponseMessage response, int index)
	{

		// Any response command other than 0x06 counts as unusable and stops the conversion.
		if (response != null && response.getResponseCommand() == 0x06)
		{

			// Fields are read sequentially: with a block length of 20, len is 17, so a 2-byte
			// field at offset 16 gives 18 > 17 and returns -1.
			int len = response.getBlockLen() - 3;
			int dataLength = entry.getFieldByteCount();

			if (index + dataLength <= len)
			{
				try
				{

					entry.setPointValue(CcnRspDataUtil.getValue(response,
							index, entry));
					entry.setValueBlockOffset(index);


				}
				catch (CcnException e)
				{
					// On a decode error the value is left unset but the offset still advances, so
					// later fields keep their positions.
					ccnMessageLog
							.error("<CcnCreateDataTablesRequest: Data table getDataBlock_Data ERROR: "
									+ e);

				}
			}
			else
			{
				return -1;
			}

			index += dataLength;
		}
		else
		{
			return -1;
		}

		return index;
	}

	/**
	 * The POC owning every table created here; its overwrite flag, learn counts and learn status
	 * change during execute.
	 */
	private BCcnPocTable newPocTable = null;
	/**
	 * The current plain table, set per block in execute and read by the add step that follows.
	 */
	private BCcnDataTable dataTable = null;
	/**
	 * The current time-schedule table, read directly by addLearnedPointsToDataTableTimeSchedule.
	 */
	private BCcnDataTableWithTimeSchedule dataTableWithTimeSchedule = null;
	private Vector<BCcnDataTable> dataTablesAdded;
	private Vector<Object> pointsVector;
	private BCcnTableEntry[] learnedDataTableEntries;
	/**
	 * Rebuilt per interrogated block in execute and filled in place by
	 * convertBlockDataToDataTableData.
	 */
	private BCcnPointEntry[] pointEntries;
	/**
	 * Scratch entry for the field being decoded; it is stored into pointEntries only when its read
	 * succeeds.
	 */
	private BCcnPointEntry pointEntry;

	// Job reference handle.
	private BCcnAddDataTablesJob job;

	/**
	 * Resolved from the POC in both constructors; execute refuses to run unless its status is OK.
	 */
	private BCcnDevice ccnDevice;

	private BCcnNetwork ccnNetwork;
	
	/**
	 * When set together with refreshedTable, execute rechecks that table's proxy points
	 * afterwards, then clears both.
	 */
	private boolean refresh = false;
	private BCcnDataTable refreshedTable = null;
	
	private boolean fetch = false;
	private boolean upload = false;
	private String function;

	// Log handle
	Log ccnMessageLog = Log.getLog("CCNMessagesLog");
}
