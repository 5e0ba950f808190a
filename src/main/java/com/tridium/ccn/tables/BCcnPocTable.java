/*
 * Represents a POC table under a CCN device: it holds a master point list, the settings and counts
 * used when learning its data tables, and folders for the learned data tables and special points.
 * Two actions submit jobs that discover data tables and add chosen ones, and adding first checks
 * for full access. isChildLegal keeps PIC tables, POC tables and proxies from being placed
 * directly under it. createDefaultTSConfigTable builds a standard 25-point time-schedule layout,
 * and isTableTypeRestricted marks certain table types as restricted.
 */
package com.tridium.ccn.tables;

import com.tridium.ccn.components.BCcnPointEntry;
import com.tridium.ccn.components.BCcnPointList;
import com.tridium.ccn.components.BCcnTableEntry;
import com.tridium.ccn.components.BCcnTableList;
import com.tridium.ccn.job.BCcnAddDataTablesJob;
import com.tridium.ccn.job.BCcnLearnDataTablesJob;
import com.tridium.ccn.point.BCcnProxyExt;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

public class BCcnPocTable extends BCcnTable
{
  public static final Property masterPointList = newProperty(4, new BCcnPointList(), null);
  public BCcnPointList getMasterPointList() { return (BCcnPointList)get(masterPointList); }
  public void setMasterPointList(BCcnPointList v) { set(masterPointList, v, null); }

  /**
   * Overrides the base setter so the learn count is stored in this table's own property.
   */
  public static final Property pointLearnCount = newProperty(1, 0, null);
  public int getPointLearnCount() { return getInt(pointLearnCount); }
  @Override
  public void setPointLearnCount(int v) { setInt(pointLearnCount, v, null); }

  /**
   * Consulted by isTableTypeRestricted when the table type is 20.
   */
  public static final Property dataTableType = newProperty(0, 0, null);
  public int getDataTableType() { return getInt(dataTableType); }
  public void setDataTableType(int v) { setInt(dataTableType, v, null); }
  public static final Property dataTableBlock = newProperty(0, 0, null);
  public int getDataTableBlock() { return getInt(dataTableBlock); }
  public void setDataTableBlock(int v) { setInt(dataTableBlock, v, null); }
  public static final Property dataTableStartBlock = newProperty(0, 0, null);
  public int getDataTableStartBlock() { return getInt(dataTableStartBlock); }
  public void setDataTableStartBlock(int v) { setInt(dataTableStartBlock, v, null); }
  public static final Property dataTableEndBlock = newProperty(0, 0, null);
  public int getDataTableEndBlock() { return getInt(dataTableEndBlock); }
  public void setDataTableEndBlock(int v) { setInt(dataTableEndBlock, v, null); }
  public static final Property dataTableLearnCount = newProperty(1, 0, null);
  public int getDataTableLearnCount() { return getInt(dataTableLearnCount); }
  public void setDataTableLearnCount(int v) { setInt(dataTableLearnCount, v, null); }
  public static final Property dataTableCreateCount = newProperty(1, 0, null);
  public int getDataTableCreateCount() { return getInt(dataTableCreateCount); }
  public void setDataTableCreateCount(int v) { setInt(dataTableCreateCount, v, null); }
  public static final Property learnedDataTables = newProperty(7, new BFolder(), null);
  public BFolder getLearnedDataTables() { return (BFolder)get(learnedDataTables); }
  public void setLearnedDataTables(BFolder v) { set(learnedDataTables, v, null); }
  public static final Property learnedSplPoints = newProperty(4, new BFolder(), null);
  public BFolder getLearnedSplPoints() { return (BFolder)get(learnedSplPoints); }
  public void setLearnedSplPoints(BFolder v) { set(learnedSplPoints, v, null); }

  /**
   * Invoking it runs doSubmitDataTableDiscoveryJob and returns the ord of the submitted job.
   */
  public static final Action submitDataTableDiscoveryJob = newAction(4, null);
  public BOrd submitDataTableDiscoveryJob() { return (BOrd)invoke(submitDataTableDiscoveryJob, null, null); }
  public static final Action submitAddDataTablesJob = newAction(4, new BCcnTableList(), null);
  /**
   * Takes the data tables chosen for adding; invoking it runs doSubmitAddDataTablesJob and returns
   * the job's ord.
   */
  public BOrd submitAddDataTablesJob(BCcnTableList parameters) { return (BOrd)invoke(submitAddDataTablesJob, parameters, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnPocTable.class);

  public BCcnPocTable()
  {
    
  }
  
  /**
   * Copies block count, type, type string, instance, number and name from the entry into
   * properties after the base constructor has run.
   */
  public BCcnPocTable(BCcnTableEntry entry)
  {
    super(entry);
    
    this.entry = entry;
    this.setTableBlockCount(entry.getBlockCount());
    this.setTableType(entry.getTableType());
    this.setTableTypeString(entry.getTableTypeString());
    this.setTableInstance(entry.getTableInstance());
    this.setTableNum(entry.getTableNum());
    this.setTableName(entry.getTableName());

  }

  @Override
  public boolean isChildLegal(BComponent child) throws LocalizableRuntimeException
  {
    // PIC and POC tables are refused outright, and proxies are refused only as direct children, so
    // a proxy can still sit inside an accepted child such as a folder.
    if (child instanceof BCcnPicTable || child instanceof BCcnPocTable)
      throw new LocalizableRuntimeException("ccn", "CcnPicTable and CcnPocTable nodes may not be under a CcnPocTable node");
    else
      if (child instanceof BCcnProxyExt)
        throw new LocalizableRuntimeException("ccn", "CcnObject nodes may not be directly under a CcnPocTable node");
      else
        return true;
  }

  public BOrd doSubmitDataTableDiscoveryJob()
  {
    // The discovery job receives this table; the ord of the submitted job is returned.
    BCcnLearnDataTablesJob job = new BCcnLearnDataTablesJob(this);
    return job.submit(null);
  }
  
  public BOrd doSubmitAddDataTablesJob(BCcnTableList tableList)
  {
    // The permission check runs before the job is built or submitted.
    checkFullAccessPermitted("invoke command create");
    BCcnAddDataTablesJob job = new BCcnAddDataTablesJob(this, tableList);
    return job.submit(null);
  }
  
  /**
   * Returns 25 entries: index 0 is the override point OVRD, then eight periods of three points
   * each (day of week, occupied-from, occupied-to) at indices 3p-2, 3p-1 and 3p for period p.
   */
  public BCcnPointEntry[] createDefaultTSConfigTable()
  {
    BCcnPointEntry[] pointEntries = new BCcnPointEntry[25];
    // Names and descriptions are read by the same index as pointEntries, so both arrays must keep
    // exactly 25 items in matching order.
    String[]entriesName = {"OVRD",
                           "DOW1","OCC1","UNOCC1",
                           "DOW2","OCC2","UNOCC2",
                           "DOW3","OCC3","UNOCC3",
                           "DOW4","OCC4","UNOCC4",
                           "DOW5","OCC5","UNOCC5",
                           "DOW6","OCC6","UNOCC6",
                           "DOW7","OCC7","UNOCC7",
                           "DOW8","OCC8","UNOCC8"};

    String[] entriesDesc = {"Manual Override Hours",
                            "Period 1: Day of Week",
                            "Period 1: Occupied from",
                            "Period1: Occupied to",
                            "Period 2: Day of Week",
                            "Period 2: Occupied from",
                            "Period2: Occupied to",
                            "Period 3: Day of Week",
                            "Period 3: Occupied from",
                            "Period3: Occupied to",
                            "Period 4: Day of Week",
                            "Period 4: Occupied from",
                            "Period4: Occupied to",
                            "Period 5: Day of Week",
                            "Period 5: Occupied from",
                            "Period5: Occupied to",
                            "Period 6: Day of Week",
                            "Period 6: Occupied from",
                            "Period6: Occupied to",
                            "Period 7: Day of Week",
                            "Period 7: Occupied from",
                            "Period7: Occupied to",
                            "Period 8: Day of Week",
                            "Period 8: Occupied from",
                            "Period8: Occupied to"};
      

    // The override point is built on its own, before the loop fills indices 1 to 24.
    BCcnPointEntry pointEntry = new BCcnPointEntry(0, entriesName[0], 0x01,false,
                                                   0x10, 0x01, 0, 3, 0x51,
                                                   "", 0x02, 0, 0, 0, "0", 0, 0, "4", 0x02, 0, 0, entriesDesc[0],false, "");

    pointEntries[0] = pointEntry;

    // Each period advances the offset by five, one after the day of week and two after each time:
    // period 1 uses offsets 1, 2 and 4, period 2 uses 6, 7 and 9, and period 8 uses 36, 37 and 39.
    int valueBlockOffset = 1;
    // i takes the values 1, 4, 7 up to 22, giving eight passes that each fill slots i, i+1 and
    // i+2.
    for(int i=1; i<25; i=i+3)
    {
      pointEntry = new BCcnPointEntry(i, entriesName[i], 0x00, false,
                                      -128, 0x01, 0, 0,0x00,"",
                                      0x02, valueBlockOffset, 0, 0, "0", 0, 0, "255", 0x02, 0, 0, entriesDesc[i],false,"");
      pointEntries[i]=pointEntry;

      valueBlockOffset++;

      // The occupied-from point takes the offset right after the day of week; the occupied-to
      // point starts two offsets later.
      pointEntry = new BCcnPointEntry(i+1, entriesName[i+1], 0x0c, false,
                                      0,0x02,0,0,0,"",
                                      0x02,valueBlockOffset,0,0,"",0,0,"",0x02,0,0, entriesDesc[i+1], false,"");
    
      pointEntries[i+1] = pointEntry;
      valueBlockOffset += 2;

      pointEntry = new BCcnPointEntry(i+2, entriesName[i+2], 0x0c, false,
                                      0,0x02,0,0,0,"",
                                      0x02,valueBlockOffset,0,0,"",0,0,"",0x02,0,0, entriesDesc[i+2], false,"");
    
      pointEntries[i+2] = pointEntry;
      valueBlockOffset += 2;
    }

    return pointEntries;
  }
  
  @Override
  protected boolean isTableTypeRestricted()
  {
    int tableType=this.getTableType();
    int dataTableType = this.getDataTableType();
    if(tableType==20)
    {
     // type 20 is restricted unless the data table type is 1556
     if(dataTableType == 1556)
        return false;
     else
     {
        return true;
     } 
    }  
    
    // Any type other than 20 is restricted only when it is 16, 18, 19, 21 or 22; type 17, for
    // instance, returns false.
    return tableType==16 
                            || tableType ==18 
                            || tableType == 19
                            || tableType ==21
                            || tableType==22;
    
  }
  
  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  /**
   * Icon built for each instance from the module image and returned by getIcon.
   */
  BIcon icon = BIcon.make("module://ccn/images/CcnPOCTable.png");
  /**
   * Set by the one-argument constructor in addition to the base constructor call; left null by the
   * no-argument constructor.
   */
  BCcnTableEntry entry;
}
