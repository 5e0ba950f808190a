package com.tridium.ndio.ui;

import com.tridium.ndio.BNdioBoard;
import com.tridium.ndio.BNdioNetwork;
import com.tridium.ndio.learn.BNdioBoardEntry;

import javax.baja.driver.BDevice;
import javax.baja.driver.BIDeviceFolder;
import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceController;
import javax.baja.driver.ui.device.DeviceExtsColumn;
import javax.baja.driver.ui.device.DeviceModel;
import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.log.Log;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * BNdioBoardManager is the driver device manager for the NDIO boards
 * of an NDIO Network.
 *
 */
public class BNdioBoardManager
  extends BDeviceManager
{

////////////////////////////////////////////////////////////////
// Types
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Type registration; getType() returns this so the framework resolves the manager to this class.
   */
  public static final Type TYPE = Sys.loadType(BNdioBoardManager.class);

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  protected MgrModel makeModel()           { return new Model(this); }
  protected MgrLearn makeLearn()           { return new Learn(this); }
  protected MgrState makeState()           { return new State(); }
  protected MgrController makeController() { return new Controller(this); }

////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////

/**
 *   Controller of the board manager, which adds discovery of NDIO boards.
 *   refer to {@link MgrController MgrController}
 *
 */
  class Controller
    extends DeviceController
  {
/**
*    Constructs a new controller for managing the specified manager.
*
**/
    Controller(BDeviceManager mgr) { super(mgr); }

/**
*   Returns the controller's command list: newCommand, newFolder, allDescendants, edit, learnMode, discover and add.
*
**/
    protected IMgrCommand[] makeCommands() 
    { 
      // Array order is the order the commands are offered in.
      return new IMgrCommand[]
             {
                newCommand,
                newFolder,
                allDescendants,
                edit,
                learnMode,
                discover,
                add
             }; 
     
     }

/**
*   Sets the learn mode job using the discovery command
*
**/
    public CommandArtifact doDiscover(Context cx) throws Exception
    {
        super.doDiscover(cx);
        // The learn table follows the network's discovery job; when it finishes, Learn.jobComplete
        // fills the discovered rows.
        BNdioBoardManager.this.getLearn().setJob(getNetwork().submitDiscoveryJob());
        return null;
    }
  }

/**
* Returns the Ndio network that this manager is monitoring.
*
**/
   public BNdioNetwork getNetwork()
   {
     // The network is cached on first call and never reset, so later calls return the same
     // instance even if the current value changes.
     if (net != null)
     {
       return net;
     }
     
     // Throws ClassCastException if the viewed component is not a BIDeviceFolder or its network is
     // not a BNdioNetwork.
     net = (BNdioNetwork) ((BIDeviceFolder) getCurrentValue()).getNetwork();
     return net;
   }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

/**
*  The manager's model extends DeviceModel.
*
**/
  class Model
    extends DeviceModel
  {
/**
* Constructs a new model for the specified manager.
**/
    Model(BNdioBoardManager manager) { super(manager); }


/**
 *   Sets the columns in the manager table
 *   refer to {@link MgrColumn MgrColumn}
 *
**/
    protected MgrColumn[] makeColumns() { return cols; }

  }

////////////////////////////////////////////////////////////////
// Learn
////////////////////////////////////////////////////////////////

/**
*  Learn mode for the board manager. It maps discovery objects to NDIO boards, that is from BNdioBoardEntry to BNdioBoard.
*
**/
  class Learn
    extends MgrLearn
  {

/**
 * Creates a learn mode for the given manager.
 *
**/
    Learn(BNdioBoardManager mgr) { super(mgr); }

/**
 * Sets the columns visible in the learn mode
 *
 **/
    protected MgrColumn[] makeColumns()
    {
      // Learn columns mirror the board properties shown in the main table, read from the
      // discovered BNdioBoardEntry.
      return new MgrColumn[]
             {
               new MgrColumn.Prop(BNdioBoardEntry.ioPort),
               new MgrColumn.Prop(BNdioBoardEntry.multipleProcessors),
               new MgrColumn.Prop(BNdioBoardEntry.firmwareVersion),
               new MgrColumn.Prop(BNdioBoardEntry.configCode),
               new MgrColumn.Prop(BNdioBoardEntry.uiCount),
               new MgrColumn.Prop(BNdioBoardEntry.boCount),
               new MgrColumn.Prop(BNdioBoardEntry.aoCount)
             };
    }

/**
 * Returns false. Discovery objects are not matched to BNdioBoard.
 *
 **/
    public boolean isMatchable(Object dis, BComponent db)
    {
       // With no matching, a discovered entry is never paired with an existing board, so adding it
       // always creates a new one.
       return false;
    }

    // BNdioBoardEntry are all the same icon
/**
 * Returns the icon for an NDIO Board
 *
 **/
    public BImage getIcon(Object dis)
    {
       // One shared icon for every discovered entry, whatever its contents.
       return BNdioBoardManager.ndioBoardIcon;
    }

/**
 * Returns the possible types for the learn rows.
 *
 **/
    public MgrTypeInfo[] toTypes(Object dis)
    {
      // Offers the same types as the model's New command, so a learned board can be any type the
      // manager can create.
      return BNdioBoardManager.this.getModel().getNewTypes();
    }

/**
 * Sets the row info based on the learn table
 *
 **/
    public void toRow(Object dis, MgrEditRow row) throws Exception
    {
      BNdioBoardEntry entry = ((BNdioBoardEntry)dis);
      // Only the io port is copied into the new row; every other board property keeps its default.
      row.setCell(colIoPort, BInteger.make(entry.getIoPort()));
    }

 
/**
 * Return true if the object is already added to the workspace
 *
 **/
    public boolean isExisting(Object discovery, BComponent component)
    {
    	// Any failure, including a discovery object that is not a BNdioBoardEntry, is treated as
    	// "not existing".
    	try
    	{
    		BNdioBoardEntry entry = ((BNdioBoardEntry)discovery);
      
    		// see if this BNdioBoardEntry is already in the tree		
    		return entry.is(component);
      	}
      	catch(Throwable e)
      	{
        	return false;
      	}
    }

/**
* Finishes the job and updates the discovery rows
**/
   public void jobComplete(BJob job)
   {
     // The base class runs first, then the rows are rebuilt from the job's BNdioBoardEntry
     // children.
     super.jobComplete(job);
     updateDiscoveryRows(job);
   }
  }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

/**
* Manager State for the discovery job
**/
static class State
  extends MgrState
{

///////////////////////////////////////////////////////////
// Methods
///////////////////////////////////////////////////////////

/**
* Saves the manager's last discovered entries
**/
    protected void saveForOrd(BAbstractManager m)
    {
      // Keeps a reference to the last discovered rows so that returning to the same ord shows them
      // again without a new discovery.
      super.saveForOrd(m);
      BNdioBoardManager manager = (BNdioBoardManager)m;
      lastLearn = manager.lastLearn;
    }

/**
* Restores for ord if lastLearn is not null
**/
    protected void restoreForOrd(BAbstractManager m)
    {
      super.restoreForOrd(m);
      BNdioBoardManager manager = (BNdioBoardManager)m;
      // Null means no discovery has run; the learn table is then left as the base class restored
      // it.
      if (lastLearn != null)
      {
        manager.lastLearn = lastLearn;
        manager.getLearn().updateRoots(lastLearn);
      }
    }

///////////////////////////////////////////////////////////
//  Fields
///////////////////////////////////////////////////////////

/**
*  Last discovered device entries
**/
    BNdioBoardEntry[] lastLearn = null;
}

////////////////////////////////////////////////////////////////
// Overview
////////////////////////////////////////////////////////////////

/**
* Updates the discovery rows of the entry
**/
   private void updateDiscoveryRows(BComponent event)
   {
     // skip deep discovery
     BNdioBoardEntry[] rows = (BNdioBoardEntry[])event.getChildren(BNdioBoardEntry.class);
     // Stored before the rows are shown so a later saveForOrd captures exactly what the learn
     // table displays.
     lastLearn = rows;
     // Slots are loaded before updateRoots so the learn columns can read the entry properties.
     for (int i=0; i<rows.length; ++i) rows[i].loadSlots();
     getLearn().updateRoots(rows);
   }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  static Lexicon ndioLex = Lexicon.make("ndio");
  /**
   * Shared by every manager instance; only the learn table uses it.
   */
  static BImage ndioBoardIcon = BImage.make("module://icons/x16/device.png");

///////////////////////////////////////////////////////////
//  Table
///////////////////////////////////////////////////////////

/**
*   List of columns in the table
*   refer to {@link MgrColumn MgrColumn}
*
**/
  MgrColumn colName = new MgrColumn.Name();
  MgrColumn colType = new MgrColumn.Type();
  /**
   * A fresh BNdioBoard serves as the prototype the extensions column reads its extension list
   * from.
   */
  MgrColumn colExts = new DeviceExtsColumn(new BNdioBoard());
  MgrColumn colIoPort         = new MgrColumn.Prop(BNdioBoard.ioPort, 1);
  MgrColumn colMultiProc         = new MgrColumn.Prop(BNdioBoard.multipleProcessors);
  MgrColumn colFirmware         = new MgrColumn.Prop(BNdioBoard.firmwareVersion);
  MgrColumn colConfig         = new MgrColumn.Prop(BNdioBoard.configCode);
  MgrColumn colUiCount         = new MgrColumn.Prop(BNdioBoard.uiCount);
  MgrColumn colBoCount         = new MgrColumn.Prop(BNdioBoard.boCount);
  MgrColumn colAoCount         = new MgrColumn.Prop(BNdioBoard.aoCount);
  MgrColumn colStatus     = new MgrColumn.Prop(BDevice.status);
  MgrColumn colEnabled    = new MgrColumn.Prop(BDevice.enabled, 3);
  MgrColumn colHealth     = new MgrColumn.Prop(BDevice.health, 2);
  /**
   * Array order is the column order of the main table; Model.makeColumns returns this same array.
   */
  MgrColumn[] cols =
  {
      colName,
      colType,
      colExts,
	 colIoPort,
	 colMultiProc,
	 colFirmware,
	 colConfig,
	 colUiCount,
	 colBoCount,
	 colAoCount,
    colStatus,
    colEnabled,
    colHealth
  };

/**
* The log for the ndio module
**/
  static final Log log = Log.getLog("ndio");

/**
* Cached network of this manager.
**/
   private BNdioNetwork net = null;

/**
* Last discovered device entries
**/
   BNdioBoardEntry[] lastLearn = null;
}
