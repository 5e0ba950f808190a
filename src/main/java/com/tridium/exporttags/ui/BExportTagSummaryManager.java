/*
 * Workbench folder manager that shows the BNiagaraExportTag components under the station root in
 * one table. Its columns are name, type, path, status, enabled, supervisor station and station
 * slot path. Any loaded value is replaced by the station root resolved from it, and the
 * all-descendants option is switched on so tags in nested folders are listed too. The controller
 * replaces the default commands with edit and a command that invokes setAllSupervisorStationNames
 * on the current value. Double-clicking a row hyperlinks to that tag.
 */
package com.tridium.exporttags.ui;

import com.tridium.exporttags.BNiagaraExportTag;
import com.tridium.exporttags.BSubordinateExportTagNetworkExt;

import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.commands.InvokeActionCommand;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.util.BFolder;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.folder.BFolderManager;
import javax.baja.workbench.mgr.folder.FolderController;
import javax.baja.workbench.mgr.folder.FolderModel;

/**
 * Provides a summary view of export configuration.
 *
 */
public final class BExportTagSummaryManager extends BFolderManager
{
    /**
     * Get the type.
     */  
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BExportTagSummaryManager.class);

    /**
     * Make the model object for the manager.
     */
    protected MgrModel makeModel() { return new Model(this); }

    /**
     * Make the controller object for the manager.
     */
    protected MgrController makeController() { return new Controller(this); }
    
    public void doLoadValue (BObject value, Context cx)
    {
        // The ord is resolved relative to the given value, so the root of that value's station is
        // loaded whatever component was opened. The following line casts the controller to
        // FolderController, which holds because makeController builds a FolderController subclass.
        super.doLoadValue (BOrd.make("station:|slot:/").get (value), cx);
        ((FolderController)getController()).allDescendants.setSelected(true);
    }

    private class Model extends FolderModel
    {
        public Model(BExportTagSummaryManager manager) { super(manager); }

        /**
         * Get the types of components to include in the tree
         * and table views.
         */
        public Type[] getIncludeTypes()
        {
            return new Type[] { BNiagaraExportTag.TYPE };
        }
        
        protected MgrColumn[] makeColumns()
        { 
            Array<MgrColumn> columns = new Array<> (MgrColumn.class);
            columns.add(colName);
            columns.add(colType);
            columns.add(colPath);
            columns.add(colStatus);
            columns.add(colEnabled);
            columns.add(colSupervisorStation);
            columns.add(colStationSlotPath);
            // trim returns the added columns as an array in insertion order, which becomes the
            // table's column order.
            return (MgrColumn[]) columns.trim ();
        }

        /**
         * New folders created through this manager are plain BFolder instances.
         */
        public Type getFolderType() { return BFolder.TYPE; }
    }

    private class Controller extends FolderController
    {
        public Controller(BExportTagSummaryManager manager) { super(manager); }

        public void cellDoubleClicked (BMgrTable table, BMouseEvent event, int row, int col)
        {
            BComponent comp = table.getComponentAt(row);
            BWbShell shell = getWbShell();
            // Double-clicks on rows without a component, or when no shell is available, are
            // ignored. The clicked column makes no difference.
            if ((comp != null) && (shell != null))
            {
                shell.hyperlink(comp.getNavOrd());
            }
        }

        protected IMgrCommand[] makeCommands()
        {
            // Built without the superclass commands, so only edit and the supervisor-name command
            // appear.
            return new IMgrCommand[] { edit, setAllSupNames };
        }
        
        protected MgrController.IMgrCommand[] makeTagCommands()
        {
            // An empty array leaves this manager with no tag commands.
            return new IMgrCommand[0];
        }

        private SetAllSupervisorStationNamesCmd setAllSupNames = new SetAllSupervisorStationNamesCmd();
    }

    private class SetAllSupervisorStationNamesCmd extends MgrController.MgrCommand
    {
        SetAllSupervisorStationNamesCmd()
        {
            super(BExportTagSummaryManager.this, lex, "commands.setAllSupervisorStationNames");
            setFlags(7);
        }

        public CommandArtifact doInvoke() throws Exception
        {
            // The manager's current value must be a BSubordinateExportTagNetworkExt, or the cast
            // throws. The action runs through an InvokeActionCommand owned by this manager.
            BSubordinateExportTagNetworkExt network = (BSubordinateExportTagNetworkExt)getCurrentValue();
            new InvokeActionCommand(BExportTagSummaryManager.this, network, BSubordinateExportTagNetworkExt.setAllSupervisorStationNames).invoke();
            return null;
        }
    }

    private MgrColumn colName = new MgrColumn.Name();
    private MgrColumn colType = new MgrColumn.Type(2);
    private MgrColumn colPath = new MgrColumn.Path(0);
    private MgrColumn colStatus = new MgrColumn.Prop(BNiagaraExportTag.status);
    private MgrColumn colEnabled = new MgrColumn.Prop(BNiagaraExportTag.enabled, 3);
    private MgrColumn colSupervisorStation = new MgrColumn.Prop(BNiagaraExportTag.supervisorStation, 1);
    private MgrColumn colStationSlotPath = new MgrColumn.Prop(BNiagaraExportTag.stationSlotPath, 1); 
 
    private static final Lexicon lex = Lexicon.make(BExportTagSummaryManager.class);    
}
