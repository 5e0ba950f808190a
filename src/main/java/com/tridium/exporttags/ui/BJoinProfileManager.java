/*
 * A workbench folder manager that lists the BJoinProfile components found under the network
 * component, which it resolves from a fixed service ord instead of showing the value it is handed.
 * Model limits rows to BJoinProfile, offers only that type for new rows, and takes its columns
 * from this manager's cols array. Controller adds a join command next to edit and enables it from
 * the current selection. JoinCmd calls join() on the selected profile and opens a JobTracker on
 * the job ord that comes back. doLoadValue forces a single-selection table, which both
 * updateCommands and JoinCmd rely on because they read only one selected component.
 */
package com.tridium.exporttags.ui;

import com.tridium.exporttags.BJoinProfile;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.CommandEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.util.BFolder;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;
import javax.baja.workbench.mgr.folder.BFolderManager;
import javax.baja.workbench.mgr.folder.FolderController;
import javax.baja.workbench.mgr.folder.FolderModel;

/**
 * BJoinProfileManager manages stations to join/import to the current NiagaraNetwork.
 */

public class BJoinProfileManager extends BFolderManager
{
///////////////////////////////////////////////////////////////////////////
// BObject
///////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJoinProfileManager.class);

///////////////////////////////////////////////////////////////////////////
// BAbstractManager
///////////////////////////////////////////////////////////////////////////

  protected MgrModel makeModel() { return new Model(this); }
  protected MgrController makeController() { return new Controller(this); }

  /**
   * Resolves the service ord relative to obj and loads that component, so the table always shows
   * the network's descendants, whatever node the view was opened on. It then turns on the
   * allDescendants toggle so that profiles nested below stations appear as rows.
   */
  public void doLoadValue(BObject obj, Context cx)
  {
    super.doLoadValue(BOrd.make("service:niagaraDriver:NiagaraNetwork").get(obj), cx);
    ((FolderController)getController()).allDescendants.setSelected(true);
    // Single selection keeps getSelectedComponent meaningful for updateCommands and JoinCmd, which
    // each act on one profile.
    getModel().getTable().setMultipleSelection(false);
  }

///////////////////////////////////////////////////////////////////////////
// FolderModel
///////////////////////////////////////////////////////////////////////////

  private class Model
    extends FolderModel
  {
    public Model(BJoinProfileManager manager) { super(manager); }

    /**
     * Only BJoinProfile instances become rows; other descendants of the network are not listed.
     */
    public Type[] getIncludeTypes() { return new Type[] { BJoinProfile.TYPE };  }

    public MgrTypeInfo[] getNewTypes()
    {
      return MgrTypeInfo.makeArray(BJoinProfile.TYPE);
    }

    /**
     * Shares the outer manager's cols array, so the table's column order is the order of that
     * array.
     */
    protected MgrColumn[] makeColumns() { return BJoinProfileManager.this.cols; }

    public Type getFolderType() { return BFolder.TYPE; }
  }

///////////////////////////////////////////////////////////////////////////
// FolderController
///////////////////////////////////////////////////////////////////////////

  private class Controller
    extends FolderController
  {
    /**
     * Creates the join command, owned by the manager widget, and passes the flag value to setFlags
     * as it stands.
     */
    public Controller(BJoinProfileManager manager) { super(manager); joinCmd = new JoinCmd(manager); joinCmd.setFlags(7); }

    /**
     * The toolbar gets the inherited edit command plus join, and makeTagCommands returns an empty
     * array, so there are no tag commands.
     */
    protected MgrController.IMgrCommand[] makeCommands() { return new MgrController.IMgrCommand[] { edit, joinCmd }; }

    protected MgrController.IMgrCommand[] makeTagCommands() { return new MgrController.IMgrCommand[0]; }

    /**
     * Join is enabled only when the table exists, something is selected, and the selected
     * profile's status is not disabled. For example, selecting a profile whose status reports
     * disabled leaves join greyed out. The cast relies on the selected row being a BJoinProfile.
     */
    public void updateCommands()
    {
      BMgrTable table = getManager().getModel().getTable();
      boolean enable = ((table != null && !table.getSelection().isEmpty()));
      if (enable)
      {
        BJoinProfile join = (BJoinProfile)table.getSelectedComponent();
        enable = !join.getStatus().isDisabled();
      }
      joinCmd.setEnabled(enable);
    }

    /**
     * A double-click navigates the shell to the row's component by its nav ord. Nothing happens
     * when the row has no component or when the manager is not hosted in a shell.
     */
    public void cellDoubleClicked(BMgrTable table, BMouseEvent event, int r, int c)
    {
      BComponent comp = table.getComponentAt(r);
      BWbShell shell = BJoinProfileManager.this.getWbShell();
      if (comp != null && shell != null)
        shell.hyperlink(comp.getNavOrd());
    }

    private JoinCmd joinCmd;
  }

///////////////////////////////////////////////////////////////////////////
// Command
///////////////////////////////////////////////////////////////////////////

  private class JoinCmd
    extends MgrController.MgrCommand
  {
    public JoinCmd(BWidget owner)
    {
      super(owner, BJoinProfileManager.lex, "commands.join");
    }

    /**
     * join() returns the ord of the launched job. A null ord means the join could not start, and
     * that is reported as a LocalizableException keyed in this module's lexicon. Otherwise the
     * tracker opens with this manager, the network component loaded in doLoadValue, and the job
     * ord. The method returns null, so no artifact is produced.
     */
    public CommandArtifact doInvoke(CommandEvent event)
      throws Exception
    {
      BJoinProfile join = (BJoinProfile)BJoinProfileManager.this.getModel().getTable().getSelectedComponent();

      BOrd jobOrd = join.join();
      if (jobOrd.isNull())
        throw new LocalizableException(BJoinProfileManager.this.getType().getModule().getModuleName(), "joinProfileManager.unableToLaunchJoin");
      
      JobTracker.open(BJoinProfileManager.this, (BComponent)BJoinProfileManager.this.getCurrentValue(), jobOrd);
      
      return null;
    }
  }

///////////////////////////////////////////////////////////////////////////
// Columns
///////////////////////////////////////////////////////////////////////////
  
  private class StationNameCol extends MgrColumn
  {
    protected StationNameCol()
    {
      super(lex.get("joinProfileManager.stationName"));
    }

    /**
     * Shows the display name of the profile's parent component, or an empty string when the
     * profile has no parent. The cast assumes the parent is a BComponent.
     */
    public Object get(Object row)
    {
      BComponent station = (BComponent)((BJoinProfile)row).getParent();
      return station != null ? station.getDisplayName(null) : "";
    }

  }

  private MgrColumn colName = new MgrColumn.Name(2);
  private MgrColumn colType = new MgrColumn.Type(2);
  private MgrColumn colEnabled = new MgrColumn.Prop(BJoinProfile.enabled, 3);
  private MgrColumn colLastJoin = new MgrColumn.Prop(BJoinProfile.lastJoin);
  private MgrColumn colStation = new StationNameCol();
  private MgrColumn colStationDisplayName = new MgrColumn.Prop(BJoinProfile.stationDisplayName, 1);
  private MgrColumn colDefaultUser = new MgrColumn.Prop(BJoinProfile.defaultUser, 1);
  private MgrColumn colDefaultUserPassword = new MgrColumn.Prop(BJoinProfile.defaultUserPassword, 1);
  private MgrColumn colDefaultIpAddress = new MgrColumn.Prop(BJoinProfile.defaultIpAddress, 3);
  private MgrColumn colDefaultPort = new MgrColumn.Prop(BJoinProfile.defaultPort, 3);
  private MgrColumn colDefaultUseFoxs = new MgrColumn.Prop(BJoinProfile.defaultUseFoxs, 3);
  private MgrColumn colDefaultFoxsPort = new MgrColumn.Prop(BJoinProfile.defaultFoxsPort, 3);
  private MgrColumn colStationFile = new MgrColumn.Prop(BJoinProfile.stationFile, 1);

  /**
   * The array order is the column order in the table.
   */
  private MgrColumn[] cols =
  {
    colName,
      colType,
      colEnabled,
      colStation,
      colLastJoin,
      colStationDisplayName,
      colDefaultUser,
      colDefaultUserPassword,
      colDefaultIpAddress,
      colDefaultPort,
      colDefaultUseFoxs,
      colDefaultFoxsPort,
      colStationFile
  };
  
  /**
   * Supplies the station column header and the join command's label.
   */
  private static final Lexicon lex = Lexicon.make(BJoinProfileManager.class);

}
