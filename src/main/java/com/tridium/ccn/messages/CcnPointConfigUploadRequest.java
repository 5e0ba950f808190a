/*
 * Refreshes a device's learned table list, then rebuilds each existing Pic, Poc, Data and Fid
 * table from a fresh upload and reconciles the table's proxy objects against the new point
 * entries. execute makes two passes over one snapshot of the device's tables. The first pass
 * matches each table to a learned table entry by type and instance through findTableListEntry and
 * runs a create-tables request for it. The second pass re-learns points for Pic and Data tables,
 * passes the point entries that have a proxy to a create-points request, and sets Fault on proxies
 * that have no point entry. The device's learn status reports each step and is reset to Idle in a
 * finally block.
 */
package com.tridium.ccn.messages;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.components.BCcnPointEntry;
import com.tridium.ccn.components.BCcnTableEntry;
import com.tridium.ccn.components.BCcnTableList;
import com.tridium.ccn.point.BCcnInputProxy;
import com.tridium.ccn.point.BCcnProxyExt;
import com.tridium.ccn.tables.BCcnDataTable;
import com.tridium.ccn.tables.BCcnFidTable;
import com.tridium.ccn.tables.BCcnPicTable;
import com.tridium.ccn.tables.BCcnPocTable;
import com.tridium.ccn.tables.BCcnTable;
import com.tridium.ccn.util.AsynchronousRequest;

import java.util.Vector;

import javax.baja.log.Log;
import javax.baja.sys.LocalizableRuntimeException;

/**
 * Uploads the point configuration of a device and updates its tables and CcnObjects.
 *
 */

public class CcnPointConfigUploadRequest implements AsynchronousRequest, CcnMessageConst
{
	/**
	 * The device is kept for every later execute step; each status message and nested request goes
	 * through it.
	 */
	public CcnPointConfigUploadRequest(BCcnDevice newDevice)
	{
		ccnDevice = newDevice;
	}


	public void execute()
	{
		// The check runs before the try block, so a device with a bad status throws without
		// reaching the finally and keeps its current learn status.
		if (!ccnDevice.isDeviceStatusOk())
			throw new LocalizableRuntimeException("ccn", "CcnUpload.error");

		try
		{
			//update the known pointLists to reflect the current device.
			CcnLearnDeviceRequest reqDev = new CcnLearnDeviceRequest(ccnDevice);
			// Learning the device first refreshes getLearnedTables, which findTableListEntry later
			// matches against.
			reqDev.execute();

			Vector<BCcnTable>vTable = new Vector<BCcnTable>();
			// collect all existing tables of the device
			ccnDevice.getExistingTableArray(ccnDevice, vTable);
			// Both passes walk this same fixed array, so they see the same tables even though the
			// nested requests run in between.
			BCcnTable[] tableArray = new BCcnTable[vTable.size()];
			vTable.copyInto( tableArray );
			ccnMessageLog.trace("The existed tables are::" + tableArray.length);

			// The top-level learned entries are used to match Pic, Poc and Fid tables; Data tables
			// are matched against their parent Poc's list instead.
			BCcnTableEntry[] tableList = (BCcnTableEntry[])ccnDevice.getLearnedTables().getChildren(BCcnTableEntry.class);
			ccnMessageLog.trace("the table list length is::" + tableList.length);

			ccnDevice.setLearnStatus("Upload-> Start process for CcnDevice " + ccnDevice.getDeviceName() + " ... number of tables = " + tableArray.length);

			// A table of any other type is only reported in the status; the second pass skips it
			// as well.
			for ( int i = 0; i < tableArray.length; i++)
				if ((tableArray[i] instanceof BCcnPicTable) || (tableArray[i] instanceof BCcnPocTable) || (tableArray[i] instanceof BCcnDataTable) || (tableArray[i] instanceof BCcnFidTable) )
				{
					// A table without full license access is skipped here, and the second pass
					// skips it again.
					if (!tableArray[i].isFullAccessPermittedByLicense())
					{
						ccnDevice.setLearnStatus("Upload-> Table " + tableArray[i].getTableName() + " Skipped ... table access denied");
						continue;
					}

					/* Pic tables */
					if (tableArray[i] instanceof BCcnPicTable)
					{
						BCcnTableEntry[] tableEntry = new BCcnTableEntry[1];
						// A one-element array is used so that the BCcnTableList, and therefore the
						// create request, covers only this table.
						tableEntry[0] = findTableListEntry(tableArray[i], tableList);
						if (tableEntry[0]  != null)
							ccnMessageLog.trace("Table entry is>>>>" + tableEntry[0].getTableName());
						if (tableEntry[0]  == null )			//can not find matched tableList entry
						{
							ccnDevice.setLearnStatus("Upload-> CcnPicTable " + tableArray[i].getTableName() + "  mismatch... did not upload");
							continue;
						}
						CcnCreateTablesRequest picUpload = new CcnCreateTablesRequest(ccnDevice, new BCcnTableList(tableEntry), tableArray[i], false, true);
						picUpload.execute();
						ccnDevice.setLearnStatus("Upload-> CcnPicTable " + tableArray[i].getTableName() + "  update PointList");
					}
					/* Poc table */
					else if (tableArray[i] instanceof BCcnPocTable )
					{
						String curName = tableArray[i].getTableName();
						// The name is checked before the lookup, so a Poc table named SPSCHPOC is
						// skipped even when the license allows access.
						if ( curName.equals("SPSCHPOC") )	// SPSCHPOC table are ALWAYS permission denied
						{
							ccnDevice.setLearnStatus("Upload-> CcnPocTable " + curName + "  table access denied for CcnPocTable");
							continue;
						}

						BCcnTableEntry[] tableEntry = new BCcnTableEntry[1];
						tableEntry[0] = findTableListEntry(tableArray[i], tableList);
						if (tableEntry[0]  != null)
							ccnMessageLog.trace("Table entry is>>>>" + tableEntry[0].getTableName());
						if (tableEntry[0]  == null )			//can not find matched tableList entry
						{
							ccnDevice.setLearnStatus("Upload-> CcnPocTable " + tableArray[i].getTableName() + "  mismatch... did not upload");
							continue;
						}
						CcnCreateTablesRequest pocUpload = new CcnCreateTablesRequest(ccnDevice, new BCcnTableList(tableEntry), tableArray[i], false, true);
						pocUpload.execute();
						ccnDevice.setLearnStatus("Upload-> CcnPocTable " + tableArray[i].getTableName() + "  update MasterPointList");
					}
					/* Data table */
					else if (tableArray[i] instanceof BCcnDataTable)
					{
						// Data tables are looked up in their parent Poc's learned data tables
						// rather than in the device list, so the parent must be non-null here.
						BCcnPocTable parentPocTable = ((BCcnDataTable)tableArray[i]).getParentPoc();
						BCcnTableEntry[] dataTableList = (BCcnTableEntry[])parentPocTable.getLearnedDataTables().getChildren(BCcnTableEntry.class);

						BCcnTableEntry[] tableEntry = new BCcnTableEntry[1];
						tableEntry[0] = findTableListEntry(tableArray[i], dataTableList);
						if (tableEntry[0]  != null)
							ccnMessageLog.trace("Table entry is>>>>" + tableEntry[0].getTableName());
						if (tableEntry[0]  == null )			//can not find matched tableList entry
						{
							ccnDevice.setLearnStatus("Upload-> CcnDataTable " + tableArray[i].getTableName() + "  mismatch... did not upload");
							continue;
						}
						CcnCreateDataTablesRequest dataUpload = new CcnCreateDataTablesRequest(((BCcnDataTable)tableArray[i]).getParentPoc(), tableEntry, (BCcnDataTable)tableArray[i], false, false, true);
						dataUpload.execute();   					//upload FALSE(isUnit) FALSE(MasterList) true(mergeNow)
						ccnDevice.setLearnStatus("Upload-> CcnDataTable " + tableArray[i].getTableName() + "  update PointList");
					}

					/* Fid table */
					if (tableArray[i] instanceof BCcnFidTable)
					{
						// Fid tables are matched against the top-level list, as Pic tables are,
						// but no trace is written when an entry is found.
						BCcnTableEntry[] tableEntry = new BCcnTableEntry[1];
						ccnMessageLog.trace("1 Getting ready to call CcnCreateTablesRequest for table: " + tableArray[i].getTableName());
						tableEntry[0] = findTableListEntry(tableArray[i], tableList);
						if (tableEntry[0]  == null )			//can not find matched tableList entry
						{
							ccnDevice.setLearnStatus("Upload-> CcnFidTable " + tableArray[i].getTableName() + "  mismatch... did not upload");
							continue;
						}
						CcnCreateTablesRequest fidUpload = new CcnCreateTablesRequest(ccnDevice, new BCcnTableList(tableEntry), tableArray[i], false, true);
						fidUpload.execute();
						ccnDevice.setLearnStatus("Upload-> CcnFidTable " + tableArray[i].getTableName() + "  update PointList");
					}
				}
				else
					ccnDevice.setLearnStatus("Upload-> Table " + tableArray[i].getTableName() + " Skipped ... not Pic/Poc/Data/Fid table");


			//merge the point entry to the CcnObject
			for ( int i = 0; i < tableArray.length; i++)
			{
				// Second pass: Poc tables are left out, and only licensed Pic, Data and Fid tables
				// have their proxies reconciled.
				if ((tableArray[i] instanceof BCcnPicTable) || (tableArray[i] instanceof BCcnDataTable) || (tableArray[i] instanceof BCcnFidTable))
					if (tableArray[i].isFullAccessPermittedByLicense())
					{
						Vector<BCcnProxyExt>vObject = new Vector<BCcnProxyExt>();
						// This collects the proxy extensions under the table. If it finds none, no
						// re-learn or create-points call runs for that table.
						tableArray[i].getExistingObjectArray(tableArray[i], vObject);
						if (vObject.size() > 0)
						{
							BCcnProxyExt[] objectArray = new BCcnProxyExt[vObject.size()];
							vObject.copyInto( objectArray );
							for (int j = 0; j < objectArray.length; j++)
								ccnMessageLog.trace("tableArray[" + i + "]" + tableArray[i] + ":  objectArray[" + j + "]=" + objectArray[j]);

							BCcnPointEntry[] aPointList ;
							BCcnPointEntry[]pointList;

							// Pic and Data tables re-learn their points before their point list is
							// read. A Fid table uses its point list as it already is.
							if (tableArray[i] instanceof BCcnPicTable)
							{
								CcnLearnPICPointsRequest picPointsReq = new CcnLearnPICPointsRequest((BCcnPicTable)tableArray[i], ccnDevice);
								picPointsReq.execute();
								pointList = (BCcnPointEntry[])tableArray[i].getPointList().getChildren(BCcnPointEntry.class);
							}
							else if (tableArray[i] instanceof BCcnDataTable)
							{
								CcnLearnDataPointsRequest dataPointsReq = new CcnLearnDataPointsRequest(ccnDevice, (BCcnDataTable)tableArray[i], null);
								dataPointsReq.execute();
								pointList = (BCcnPointEntry[])tableArray[i].getPointList().getChildren(BCcnPointEntry.class);
							}
							else if (tableArray[i] instanceof BCcnFidTable)
							{
								pointList = (BCcnPointEntry[])tableArray[i].getPointList().getChildren(BCcnPointEntry.class);
							}
							else
								continue;				///extra protection in case it's not one of the allowed tables

							Vector<BCcnPointEntry>vPointList = new Vector<BCcnPointEntry>();
							ccnMessageLog.trace("Start CcnObject update: objectArray.length=" + objectArray.length + " :  pointList.length=" + pointList.length);
							// Each proxy takes the first point entry with an equal field name. For
							// example, proxies A and B with points B and C give [B]: A is faulted
							// and C is left out, and the result follows proxy order.
							for (int j = 0; j < objectArray.length; j++)
							{
								boolean matchFound = false;
								for (int k = 0; k < pointList.length; k++)
									if ( pointList[k].getFieldName().equals( objectArray[j].getFieldName() ))
									{
										vPointList.addElement(pointList[k]);
										matchFound = true;
										break;
									}
								if (!matchFound)  			//for fault set
								{
									// An unmatched proxy must be a BCcnInputProxy, or this cast
									// throws ClassCastException.
									BCcnInputProxy child = (BCcnInputProxy)objectArray[j];
									child.setFault(true);
									ccnDevice.setLearnStatus("Upload Problem-> Table " + tableArray[i].getTableName() + " has a CcnObject " + objectArray[j].getFieldName() + " with no matching pointEntry from the upload... set the CcnObject's Fault flags");
								}
							}
							aPointList = new BCcnPointEntry[vPointList.size()];
							vPointList.copyInto( aPointList );

							ccnMessageLog.trace("PointList is::" + aPointList.length);
							// Only the point entries matched to existing proxies are passed, so
							// the create-points call rebuilds just those proxies' points.
							CcnCreatePointsRequest reqCreatePoints = new CcnCreatePointsRequest(tableArray[i], aPointList, true, true); 
							reqCreatePoints.execute();
							ccnDevice.setLearnStatus("Upload-> Update Table " + tableArray[i].getTableName() + "'s CcnObjects from upload");
						}
					}
			}
		}
		finally
		{
			// This runs even when a nested request throws, so "Complete" is reported and the
			// status ends at Idle after a failure too.
			ccnDevice.setLearnStatus("Upload-> CcnDevice " + ccnDevice.getDeviceName() + " ... Complete");
			ccnMessageLog.trace("<CcnPointConfigUploadRequest: complete");
			ccnDevice.setLearnStatus("Idle");
		}

	}

	/**
	 * Returns the first entry whose type and instance both equal the table's, or null. Callers
	 * treat null as a mismatch and skip the table.
	 */
	private BCcnTableEntry findTableListEntry(BCcnTable table, BCcnTableEntry[] teList)
	{
		int tableType = table.getTableType();
		int tableInstance = table.getTableInstance();
		for (int i = 0; i < teList.length; i++)
		{
			if ( tableType == teList[i].getTableType() &&
					tableInstance == teList[i].getTableInstance() )
				return teList[i];
		}
		return null;
	}

	//log
	Log ccnMessageLog = Log.getLog("CCNMessagesLog");

	// member variables
	BCcnDevice ccnDevice;
}
