package com.tridium.mbus.ui;

import com.tridium.mbus.BAbstractMbusNetwork;
import com.tridium.mbus.BMbusDevice;
import com.tridium.mbus.enums.BMbusUnit;
import com.tridium.mbus.history.BMbusHistoryImport;
import com.tridium.mbus.learn.BMbusHistoryImportEntry;
import com.tridium.mbus.utils.MbusToolkit;

import javax.baja.driver.history.BHistoryDeviceExt;
import javax.baja.driver.ui.history.ArchiveManagerController;
import javax.baja.driver.ui.history.ArchiveModel;
import javax.baja.driver.ui.history.BHistoryImportManager;
import javax.baja.driver.ui.history.ImportModel;
import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.units.BUnit;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * The mbus history import manager for the BMbusNetwork.
 *
 */
public final class BMbusHistoryImportManager extends BHistoryImportManager
{
  /*-
  class BMbusHistoryImportManager
  {
    properties
    {
    }
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMbusHistoryImportManager.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Returns the MbusImportModel
   */
  protected ImportModel makeImportModel()
  {
    return new MbusImportModel(this);
  }
 
  /**
   * @return a new ArchiveManagerController
   */
  public MgrController makeController()
  {
    return new Controller(this);
  }
 
  /**
   * @return a new MgrLearn
   */
  public MgrLearn makeLearn()
  {
    return new Learn(this);
  }

  // Table Model
  private class MbusImportModel extends ImportModel
  {
    public MbusImportModel(BMbusHistoryImportManager importManager)
    {
      super(importManager);
    }

    /**
     * @return Columns visible in the import table
     */
    protected MgrColumn[] makeColumns()
    {
      Array<MgrColumn> colArray = new Array<MgrColumn>(MgrColumn.class);
      colArray.add(colDescription);
      colArray.add(colMbusUnit);
      colArray.add(colOrthoDescription);
      colArray.add(colFunction);
      colArray.add(colExponent);
      colArray.add(colNumberType);
      colArray.add(colMode);
      colArray.add(colRecordNumber);
      colArray.add(colMsgSlotNumber);
      colArray.add(colFacets);
      colArray.add(colStorageNumber);
      colArray.add(colConversion);
      colArray.add(colManuSpecDef);
      // Mbus-specific columns come first; the base archive columns are appended after them.
      colArray.addAll(super.makeColumns());
      // The trimmed backing array holds exactly the added columns, which is why it can be cast to
      // MgrColumn[].
      return (MgrColumn[])colArray.trim();
    }

    /**
     * Return array of MgrTypeInfo of points that can be imported. We only need one
     * 
     * @return an array of MgrTypeInfo of points that can be imported
     */
    public MgrTypeInfo[] getNewTypes()
    {
      // Only BMbusHistoryImport can be created from this manager.
      return MgrTypeInfo.makeArray(BMbusHistoryImport.TYPE);
    }
  }
  
/**
   * Mbus BDiscoveryJob/History Import Learn table model.
   */
  private class Learn extends MgrLearn
  {
    Learn(BMbusHistoryImportManager mgr)
    {
      super(mgr);
    }

    /**
     * Return the array of MgrColumn to display on the learn page.
     */
    protected MgrColumn[] makeColumns()
    {
      return new MgrColumn[] {
          new MgrColumn.Prop(BMbusHistoryImportEntry.description),
          new MgrColumn.Prop(BMbusHistoryImportEntry.orthogonalDescription),
          new MgrColumn.Prop(BMbusHistoryImportEntry.function),
          new MgrColumn.Prop(BMbusHistoryImportEntry.mbusUnit),
          new MgrColumn.Prop(BMbusHistoryImportEntry.exponent),
          new MgrColumn.Prop(BMbusHistoryImportEntry.deviceMode),
          new MgrColumn.Prop(BMbusHistoryImportEntry.recordNumber),
          new MgrColumn.Prop(BMbusHistoryImportEntry.messageSlotNumber),
          new MgrColumn.Prop(BMbusHistoryImportEntry.facets),
          new MgrColumn.Prop(BMbusHistoryImportEntry.historyId),
          new MgrColumn.Prop(BMbusHistoryImportEntry.manuSpecDefElementOrd),
          new MgrColumn.Prop(BMbusHistoryImportEntry.storageNumber)
      };
    }

    /**
     * @return true if the discovery object can be matched against existing points
     */
    public boolean isMatchable(Object dis, BComponent db)
    {
      // Discovered entries are never matched to existing imports; existence is judged only through
      // isExisting.
      return false;
    }

    /**
     * @return the icon to display for the history import discovery entry
     */
    public BImage getIcon(Object dis)
    {
      return icon;
    }

    /**
     * Return the appropriate morphisms for the given history import entry.
     */
    public MgrTypeInfo[] toTypes(Object dis)
    {
      // Every discovered entry offers the same single import type as the database table.
      return BMbusHistoryImportManager.this.getModel().getNewTypes();
    }

    /**
     * Fill in the row data from the BMbusHistoryImportEntry.
     */
    public void toRow(Object dis, MgrEditRow row) throws Exception
    {

      BMbusHistoryImportEntry entry = (BMbusHistoryImportEntry)dis;
      row.setCell(colDescription, BString.make(entry.getDescription()));
      row.setCell(colOrthoDescription, entry.getOrthogonalDescription());
      row.setCell(colFunction, entry.getFunction());
      row.setCell(colMbusUnit, entry.getMbusUnit());
      row.setCell(colExponent, BInteger.make(entry.getExponent()));
      row.setCell(colMode, BInteger.make(entry.getDeviceMode()));
      row.setCell(colNumberType, entry.getNumberType());
      row.setCell(colRecordNumber, BInteger.make(entry.getRecordNumber()));
      row.setCell(colMsgSlotNumber, BInteger.make(entry.getMessageSlotNumber()));
      row.setCell(colStorageNumber, BInteger.make(entry.getStorageNumber()));
      row.setCell(colManuSpecDef, entry.getManuSpecDefElementOrd());
      // Facets are always rebuilt from the Mbus unit with 4 decimal places; facets stored on the
      // entry are not used for this cell.
      BUnit unitHold = BMbusUnit.getNiagaraUnits(entry.getMbusUnit());
      BFacets facetHold = BFacets.makeNumeric(unitHold, 4);
      row.setCell(colFacets, facetHold);
      // The history id goes into the archive model's own id column, not a column defined here, so
      // the base import logic can read it.
      row.setCell(((ArchiveModel)getManager().getModel()).idCol, entry.getHistoryId());

    }

    /**
     * Determines if the import entry exists.  An import entry exists when a history with the same config is
     * already existing on the niagara side.
     *
     * @param discovery   The discovery entry.
     * @param component   The component existing in the database.
     * @return true if the discovery entry is already existing in the database.
     */
    public boolean isExisting(Object discovery, BComponent component)
    {
      try
      {
        BMbusHistoryImportEntry entry = (BMbusHistoryImportEntry)discovery;
        // Any failure while comparing, including a wrong object type, is treated as "not existing"
        // so one bad row cannot break the table.
        return entry.is(component);
      }
      catch (Throwable e)
      {
        // The error is only traced when tracing is on, and the exception itself is not recorded.
        if (MbusToolkit.isTraceOn())
        {
          MbusToolkit.trace("Error asking is device is existing");
        }
        return false;
      }
    }
    
    /**
     * This call back method is invoked when an history import job has completed 
     * (either successful or failed).
     */
    public void jobComplete(BJob job)
    {
      super.jobComplete(job);
      // The base class runs first, so its completion handling is done before the discovery rows
      // are replaced.
      updateDiscoveryRows(job);
    }
  }

  //Pulls load slots for the rows and updates the Mbus slots fields in the table.
  private void updateDiscoveryRows(BComponent event)
  {
    // Every BMbusHistoryImportEntry child of the finished job becomes a learn row, whether the job
    // succeeded or failed; a job with no such children just clears nothing and updates an empty
    // set.
    BMbusHistoryImportEntry[] rows = (BMbusHistoryImportEntry[])event.getChildren(BMbusHistoryImportEntry.class);
    for (int i = 0; i < rows.length; i++)
    {
      BMbusHistoryImportEntry entry = rows[i];
      // Slots are loaded before updateRoots so the table renders entries with their values filled
      // in rather than empty.
      entry.loadSlots();
    }
    getLearn().updateRoots(rows);
  }

  private class Controller extends ArchiveManagerController
  {
    Controller(BMbusHistoryImportManager mgr)
    {
      super(mgr);
    }
    
    /**
     * This callback method is invoked from the "discover" command.
     */
    public CommandArtifact doDiscover(final Context context)
            throws Exception
    {
      super.doDiscover(context);
      // Assigning the cached network and device here replaces whatever getNetwork/getDevice found
      // earlier, so every discover re-targets the device being viewed.
      network = BMbusHistoryImportManager.this.getNetwork();
      // The current value is assumed to be a BHistoryDeviceExt whose parent is a BMbusDevice; any
      // other layout fails the cast before a job is submitted.
      device = (BMbusDevice)((BHistoryDeviceExt)getCurrentValue().asComponent()).getParent();
      // Discovery runs as a job on the network, keyed by the device's slot path; its result rows
      // reach the learn table only through jobComplete.
      getLearn().setJob(network.submitHistoryImportDiscoveryJob(device.getSlotPathOrd()));
      // Returning null means the discover command leaves nothing on the undo stack.
      return null;
    }
  }

  /**
   * Gets the BAbstractMbusNetwork.
   * 
   * @return BAbstractMbusNetwork.
   */
  public BAbstractMbusNetwork getNetwork()
  {
    // The network is looked up once and then cached; if the lookup finds nothing, null is kept and
    // the walk is repeated on the next call.
    if (network == null)
      network = findNetwork((BComponent)getCurrentValue());
    return network;
  }

  private BAbstractMbusNetwork findNetwork(BComponent comp)
  {
    if (comp == null)
      return null;
    if (comp instanceof BAbstractMbusNetwork)
    {
      return (BAbstractMbusNetwork)comp;
    }
    // Walks up the parent chain until a network is found or the root's null parent is reached, so
    // a view outside any Mbus network yields null rather than an error.
    return findNetwork((BComponent)comp.getParent());
  }
  
  /**
   * Gets the BMbusDevice.
   * 
   * @return BMbusDevice
   */
  public BMbusDevice getDevice()
  {
    if (device == null)
      device = findDevice((BComponent)getCurrentValue());
    return device;
  }
 
  private BMbusDevice findDevice(BComponent comp)
  {
    if (comp == null)
      return null;
    if (comp instanceof BMbusDevice)
    {
      return (BMbusDevice)comp;
    }
    // Same upward walk as findNetwork; the nearest BMbusDevice ancestor wins.
    return findDevice((BComponent)comp.getParent());
  }

  ////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private MgrColumn colDescription           = new MgrColumn.Prop(BMbusHistoryImport.description, 1);
  private MgrColumn colOrthoDescription      = new MgrColumn.Prop(BMbusHistoryImport.orthogonalDescription, 1);
  private MgrColumn colFunction              = new MgrColumn.Prop(BMbusHistoryImport.function, 1);
  private MgrColumn colMbusUnit              = new MgrColumn.Prop(BMbusHistoryImport.mbusUnit, 1);
  private MgrColumn colExponent              = new MgrColumn.Prop(BMbusHistoryImport.exponent, 1);
  private MgrColumn colNumberType            = new MgrColumn.Prop(BMbusHistoryImport.numberType, 1);
  /**
   * Numeric identifier columns use flags 5 while descriptive columns use 1; the shared columns are
   * instance fields so learn rows and database rows refer to the same column objects.
   */
  private MgrColumn colRecordNumber          = new MgrColumn.Prop(BMbusHistoryImport.recordNumber, 5);
  private MgrColumn colMsgSlotNumber         = new MgrColumn.Prop(BMbusHistoryImport.messageSlotNumber, 5);
  private MgrColumn colFacets                = new MgrColumn.Prop(BMbusHistoryImport.facets, 1);
  private MgrColumn colConversion            = new MgrColumn.Prop(BMbusHistoryImport.conversion, 1);
  private MgrColumn colStorageNumber         = new MgrColumn.Prop(BMbusHistoryImport.storageNumber, 5);
  private MgrColumn colManuSpecDef           = new MgrColumn.Prop(BMbusHistoryImport.manuSpecDefElementOrd, 1);
  private MgrColumn colMode                  = new MgrColumn.Prop(BMbusHistoryImport.deviceMode, 5);


  ////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static BImage icon = BImage.make("module://icons/x16/device.png");

  //Private attributes    
  private BMbusDevice device = null;
  /**
   * Both caches start null and are filled lazily by getNetwork/getDevice or set directly by a
   * discover.
   */
  private BAbstractMbusNetwork network = null;

}
