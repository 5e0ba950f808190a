/*
 * Shows a device-manager table of BNiagaraUserDeviceExt components, with columns for each ext's
 * parent name, its sync settings, status and sync times, plus any mix-in columns for that type.
 * makeModel and makeController supply the inner Model and Controller that the base manager works
 * through. The Controller adds a Sync command, enabled only while rows are selected, that invokes
 * the ext's sync action on each selected component. doLoadValue keeps the loaded folder and, when
 * it can be read, its Niagara network in protected fields.
 */
package com.tridium.nd.ui;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.user.BNiagaraUserDeviceExt;

import javax.baja.driver.BIDeviceFolder;
import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceController;
import javax.baja.driver.ui.device.DeviceModel;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;

/**
 * BUserSyncManager provides an interface for managing synchronization settings NiagaraAx network users.
 */
public class BUserSyncManager
    extends BDeviceManager
{                                                 
  public javax.baja.sys.Type getType() { return TYPE; }

  public static final javax.baja.sys.Type TYPE = Sys.loadType(BUserSyncManager.class);


  protected MgrModel makeModel()
  {
    return new Model(this);
  }

  protected MgrController makeController()
  {
    return new Controller(this);
  }
  
  /**
   * Runs the base load first, then keeps the value as a BIDeviceFolder; a value of any other type
   * fails this cast with a ClassCastException.
   */
  public void doLoadValue(BObject value, Context cx) 
  {
    super.doLoadValue(value, cx);
    folder = (BIDeviceFolder)value;

    // Any exception from getNetwork or from the cast is swallowed, so network keeps its previous
    // value (null on the first load) when the folder's network can't be read or isn't a
    // BNiagaraNetwork.
    try {
      network = (BNiagaraNetwork)folder.getNetwork();
    } catch(Exception openErr){}

  }

  class Controller
      extends DeviceController
  {
    Controller(BUserSyncManager manager)
    {
      super(manager);
      
      sync = new Sync(manager);
      sync.setFlags(7);
    }
    
    /**
     * Marks the inherited allDescendants command as selected before building the list, and the
     * returned commands are only edit and sync.
     */
    protected MgrController.IMgrCommand[] makeCommands()
    {
      allDescendants.setSelected(true);
      return new MgrController.IMgrCommand[] { edit, sync };
     }
     
 	/**
 	 * After the base class updates its own commands, Sync follows the selection: for example, zero
 	 * selected rows disable it and one or more enable it.
 	 */
 	public void updateCommands()
 	{
 	  super.updateCommands();
      if (this.getSelectedRows().length > 0)
        sync.setEnabled(true);
      else
        sync.setEnabled(false);
	}
	
	protected class Sync
	    extends MgrController.MgrCommand
	{
      public Sync(BWidget owner)
      {
        super(owner, lex, "sync");
      }
      
      /**
       * Invokes the sync action with a null argument on every selected component, in the order
       * given by the controller, and returns no command artifact.
       */
      public CommandArtifact doInvoke()
      {
        BComponent[] selected = BUserSyncManager.this.getController().getSelectedComponents();
        for (int i=0; i<selected.length; ++i)
        {
          selected[i].invoke(BNiagaraUserDeviceExt.sync, null);
        }
        return null;
      }
	}
	
	private Sync sync;
  }

  class Model
      extends DeviceModel
  {
    Model(BUserSyncManager manager)
    {
      super(manager);
    }

    protected String makeTableTitle()
    {
      return BUserSyncManager.TYPE.getDisplayName(null);
    }

    /**
     * Only BNiagaraUserDeviceExt instances become rows, which is what lets ParentStation and the
     * Prop columns read each row as that type.
     */
    public javax.baja.sys.Type[] getIncludeTypes()
    {
      return new javax.baja.sys.Type[] { BNiagaraUserDeviceExt.TYPE };
    }

    public int getSubscribeDepth()
    {
      return 1;
    }

    protected MgrColumn[] makeColumns()
    {
      // The fixed columns below come first, followed by any mix-in columns for
      // BNiagaraUserDeviceExt.
      return appendMixInColumns(cols, BNiagaraUserDeviceExt.TYPE);
    }

// ----------------- Special Columns -------------------

    protected class ParentStation
    extends MgrColumn
    {
      public ParentStation(int flags)
      {
        super(lex.getText("userSyncManager.parentStation"), flags);
      }

      public Object get(Object row)
      {
        BNiagaraUserDeviceExt user = (BNiagaraUserDeviceExt)row;
        // Shows the name of the row's parent component; for example, an ext whose parent is named
        // S1 shows S1.
        return user.getParent().getName();
      }
  }

// ----------------- Columns -----------------------

    private MgrColumn colPath = new MgrColumn.Path(2);
    private MgrColumn colParent = new ParentStation(4);
    private MgrColumn colType = new MgrColumn.Type(2);
    private MgrColumn colSyncIn = new MgrColumn.Prop(BNiagaraUserDeviceExt.syncInEnabled, 1);
    private MgrColumn colSyncOut = new MgrColumn.Prop(BNiagaraUserDeviceExt.syncOutEnabled, 1);
    private MgrColumn colStatus = new MgrColumn.Prop(BNiagaraUserDeviceExt.status, 4);
    private MgrColumn colFaultCause = new MgrColumn.Prop(BNiagaraUserDeviceExt.faultCause, 6);
    private MgrColumn colSyncStrategy = new MgrColumn.Prop(BNiagaraUserDeviceExt.syncStrategy, 1);
    private MgrColumn colSyncRequired = new MgrColumn.Prop(BNiagaraUserDeviceExt.syncRequired, 4);
    private MgrColumn colSyncDelay = new MgrColumn.Prop(BNiagaraUserDeviceExt.syncDelay, 1);
    private MgrColumn colSyncRetry = new MgrColumn.Prop(BNiagaraUserDeviceExt.syncRetry, 1);
    private MgrColumn colLastSyncAttempt = new MgrColumn.Prop(BNiagaraUserDeviceExt.lastSyncAttempt, 6);
    private MgrColumn colLastSyncSuccess = new MgrColumn.Prop(BNiagaraUserDeviceExt.lastSyncSuccess, 6);

    /**
     * Table column order follows this array.
     */
    private MgrColumn[] cols = { colPath, colParent, colType, colSyncIn, colSyncOut, colStatus, colFaultCause,
        colSyncStrategy, colSyncRequired, colSyncDelay, colSyncRetry, colLastSyncAttempt, colLastSyncSuccess  };
  }

  /**
   * Supplies the Sync command's text and the ParentStation column label.
   */
  protected final Lexicon lex = Lexicon.make(BUserSyncManager.class);
  protected BIDeviceFolder folder;
  protected BNiagaraNetwork network;
}
