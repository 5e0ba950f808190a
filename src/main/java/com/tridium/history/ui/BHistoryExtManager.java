/*
 * Lists the history extensions found by a BQL query over the station and lets the user enable or
 * disable collection, rename histories and edit system tags on them. Loading a value runs
 * updateTable, which resolves the query into a CollectionTableModel, relabels its columns and
 * hides some of them, then restores the saved scroll position. A link from the table's selection
 * to the updateCommands action turns the commands on and off. Enabling or disabling collection
 * asks the HistoryService for a job and shows it in a job bar; when a component event reports the
 * job complete, the table is rebuilt. Scroll positions are saved per target ord in a static map
 * when the view is deactivated.
 */
package com.tridium.history.ui;

import com.tridium.history.BHistoryExtStatusJob;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.bql.filter.ColumnNameTableModel;
import com.tridium.workbench.job.BJobBar;
import com.tridium.workbench.util.CollectionTableModel;

import java.util.HashMap;

import javax.baja.collection.BIRandomAccessTable;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.data.DataTypes;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BInsets;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BHistorySpace;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.job.BJob;
import javax.baja.job.BJobService;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.IntHashMap;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatus;
import javax.baja.sync.Transaction;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIObject;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BSubMenuItem;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.BFormat;
import javax.baja.util.BNameList;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.nav.menu.NavMenuUtil;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BHistoryExtManager is a view to manage all history extensions.
 */
public class BHistoryExtManager
  extends BWbComponentView
{


/////////////////////////////////////////////////////////////////
// Construction
/////////////////////////////////////////////////////////////////

  public BHistoryExtManager()
  {
    // Job bar goes on top and the table in the center; the top pane stays hidden until a
    // collection job is started.
    BEdgePane content = new BEdgePane();

    jobBar = new BJobBar();
    attach(jobBar);
    // The job bar gets a solid border with 5 pixels of horizontal inset and the window background
    // fill, then an inset border; topPane adds a 5 pixel gap below it.
    BBorderPane jobPane = new BBorderPane(jobBar, 
                                          BBorder.solid, 
                                          BInsets.make(0, 5, 0, 5));
    jobPane.setFill(Theme.widget().getWindowBackground());
    jobPane = new BBorderPane(jobPane, BBorder.inset, BInsets.DEFAULT);
    topPane = new BBorderPane(jobPane, BInsets.make(0,0,5,0));
    content.setTop(topPane);
    topPane.setVisible(false);
    
    table = new BTable();
    // The Controller handles double clicks and popups, and the CellRenderer colors rows whose
    // status is not ok.
    table.setController(new Controller());
    table.setCellRenderer(new CellRenderer());
    tablePane = BTitlePane.makePane(getTypeDisplayName(null), table);
    content.setCenter(tablePane);
    setContent(content);
    
    // commands
    enableCollection = new EnableCollection();
    // All four commands start disabled because no row is selected yet; doUpdateCommands enables
    // them once a row is selected.
    enableCollection.setEnabled(false);
    disableCollection = new DisableCollection();
    disableCollection.setEnabled(false);
    renameHistory = new RenameHistory();
    renameHistory.setEnabled(false);
    editSystemTags = new EditSystemTags();
    editSystemTags.setEnabled(false);
    // Each selection change fires the updateCommands action, so command state follows the table
    // selection.
    add("selectionLink", new BLink(table, BTable.selectionModified, updateCommands));
    // Keys are root column indexes into ATTRS and values are lexicon keys that
    // ColumnNameTableModel uses as headers: 0 parent path as point, 2 name as extension, 3 display
    // name as history name, 4 status text, 6 system tags. Columns 1 and 5 have no label because
    // they are never shown.
    nameMap = new IntHashMap();
    nameMap.put(0, "historyExtManager.point");
    nameMap.put(2, "historyExtManager.extension");
    nameMap.put(3, "historyExtManager.historyName");
    nameMap.put(4, "historyExtManager.status");
    nameMap.put(6, "historyExtManager.systemTags");
  }


/////////////////////////////////////////////////////////////////
// BView
/////////////////////////////////////////////////////////////////

  public BMenu[] getViewMenus()
  {
    BMenu menu = new BMenu(lex.getText("historyExtManager.label"));
    menu.add("enable", enableCollection);
    menu.add("disable", disableCollection);
    menu.add("sep1", new BSeparator());
    menu.add("rename", renameHistory);
    menu.add("editSystemTags", editSystemTags);

    return new BMenu[] { menu };
  }

  public BToolBar getViewToolBar()
  {
    BToolBar bar = new BToolBar();
    bar.add("enable", enableCollection);
    bar.add("disable", disableCollection);
    bar.add("rename", renameHistory);
    bar.add("editSystemTags", editSystemTags);
    return bar;
  }

  /**
   * The loaded value itself is not read; the rows always come from the station query, and the
   * scroll state is restored after the table is rebuilt so it applies to the new rows.
   */
  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    updateTable();
    restoreState();
  }


/////////////////////////////////////////////////////////////////
// Row Look Up
/////////////////////////////////////////////////////////////////
  
  private void updateTable()
  {
    BOrd authority = ((BWbShell)getShell()).getActiveOrd();
    // The query is made against the shell's active ord and normalized, so the station part
    // resolves against the station being viewed.
    BOrd bqlOrd = BOrd.make(authority, query()).normalize();

    BITable<? extends BIObject> itable = (BITable<? extends BIObject>)bqlOrd.resolve().get();
    rootModel = new CollectionTableModel((BITable<? extends BIObject>)itable, getCurrentContext());
    
    ColumnNameTableModel renameModel = new ColumnNameTableModel(rootModel, nameMap, lex);
    
    // DISPLAY chooses the columns shown at first; marking 1 and 5 not showable keeps the raw path
    // and status bits hidden from the user, since they are read only by code.
    DynamicTableModel hideModel = new DynamicTableModel(renameModel, DISPLAY);
    hideModel.setColumnShowable(1, false);
    hideModel.setColumnShowable(5, false);
    
    // Column visibility chosen on the previous model is copied onto the new one so a refresh keeps
    // the user's choices; columns 1 and 5 are skipped so they stay hidden.
    TableModel lastHideModel = table.getModel();
    if (lastHideModel instanceof DynamicTableModel)
    {
      for(int i=0; i<((DynamicTableModel)lastHideModel).getRootColumnCount(); i++)
      {
        if (i != 1 && i != 5)
          hideModel.setShowColumn(i, ((DynamicTableModel)lastHideModel).showColumn(i));
      }
    }
    
    // A sort column of -1 means the table was not sorted; otherwise the same column and direction
    // are sorted again on the new model.
    int sortCol = table.getSortColumn();
    if (sortCol != -1)
      hideModel.sortByColumn(sortCol, table.isSortAscending());
    
    table.setModel(hideModel);
    // Relayout and tableModified make the table and its title pane pick up the new column set.
    table.relayout();
    tablePane.tableModified();
  }

  /**
   * Yields "station:|slot:/|bql:select parent.toPathString, toPathString, name, ... from
   * history:HistoryExt"; the column order follows ATTRS, which nameMap, DISPLAY and the hidden
   * indexes 1 and 5 depend on.
   */
  private String query()
  {
    StringBuffer s = new StringBuffer(128);
    s.append("station:|slot:/|bql:select ");
    
    for(int i=0; i<ATTRS.length; ++i)
    {
      if (i != 0) s.append(", ");
      s.append(ATTRS[i]);
    }
    
    s.append(" from history:HistoryExt");
    
    return s.toString();
  }


/////////////////////////////////////////////////////////////////
// Actions
/////////////////////////////////////////////////////////////////

  /**
   * Update the enabled state of the commands from the table selection.
   */
  public static final Action updateCommands = newAction(0x04, null);
  public void updateCommands() { invoke(updateCommands, null, null); }
  public void doUpdateCommands()
  {
    // getRow returns -1 when nothing is selected, so all four commands are enabled together as
    // soon as any row is selected.
    boolean hasSelections = !(table.getSelection().getRow() == -1);
    enableCollection.setEnabled(hasSelections);
    disableCollection.setEnabled(hasSelections);
    renameHistory.setEnabled(hasSelections);
    editSystemTags.setEnabled(hasSelections);
  }

  /**
   * Restore the saved scroll position.
   */
  public static final Action restoreState = newAction(20, null);
  public void restoreState() { invoke(restoreState, null, null); }


/////////////////////////////////////////////////////////////////
// Helpers
/////////////////////////////////////////////////////////////////
  
  public BHistoryExt getExtensionForRow(int rowIndex)
  {
    // rowIndex is a row of the root BITable; its toPathString cell is resolved as a slot path
    // against the active ord and cast, so a failed resolve throws rather than returning null.
    String path = rootModel.getBITable().get(rowIndex).cell(rootModel.getBITable().getColumns().get("toPathString")).toString();     
    BOrd authority = ((BWbShell)getShell()).getActiveOrd();
    BOrd targetOrd = BOrd.make(authority, "slot:"+path).normalize();   
    return (BHistoryExt)targetOrd.resolve().get();
  }
  
  /**
   * Find the ords of the selected history extensions.
   */
  public BOrd[] getSelectedOrds()
  {
    // Ords are built on a bare station: base instead of the active ord; setCollectionEnabled
    // passes them to the HistoryService. An empty selection gives an empty array.
    final BIRandomAccessTable<? extends BIObject> itable = (BIRandomAccessTable<? extends BIObject>)rootModel.getBITable();
    final int[] selectedRows = table.getSelection().getRows();
    final int rowCount = selectedRows.length;
    final BOrd[] ords = new BOrd[rowCount];
    for(int i=0; i<rowCount; i++)
    {
      final String path = itable.get(selectedRows[i]).cell(itable.getColumns().get("toPathString")).toString();
      ords[i] = BOrd.make("station:|slot:"+path).normalize();
    }
    return ords;
  }

  /**
   * Find the selected history extensions.
   */
  private BHistoryExt[] getSelectedExts()
  {
    // The path column lookup and the active ord are read once before the loop; each selected row
    // is then resolved to its extension component.
    final BIRandomAccessTable<? extends BIObject> itable = (BIRandomAccessTable<? extends BIObject>)rootModel.getBITable();
    final int[] selectedRows = table.getSelection().getRows();
    final int rowCount = selectedRows.length;
    final Column pathCol = itable.getColumns().get("toPathString");
    final BOrd authority = ((BWbShell)getShell()).getActiveOrd();
    final BHistoryExt[] exts = new BHistoryExt[rowCount];
    for(int i=0; i<rowCount; i++)
    {
      final String path = itable.get(selectedRows[i]).cell(pathCol).toString();
      final BOrd targetOrd = BOrd.make(authority, "slot:"+path).normalize();
      exts[i] = (BHistoryExt)targetOrd.resolve().get();
    }
    return exts;
  }

  /**
   * Enable or disable collection on selected HistoryExts.
   */
  private void setCollectionEnabled(boolean enable)
  {
    // Nothing happens when no row is selected.
    final BOrd[] selections = getSelectedOrds();
    if (selections.length == 0)
    {
      return;
    }

    final BOrd authority = ((BWbShell)getShell()).getActiveOrd();
    final BOrd jobServiceOrd = BOrd.make(authority, "service:baja:JobService");
    final BJobService jobService = (BJobService)jobServiceOrd.resolve().get();
    // The job service is leased so its children are loaded before getChildren reads them; each job
    // is leased too so isAlive reflects the station's state.
    jobService.lease();
    
    // do not allow multiple status jobs
    final BHistoryExtStatusJob[] jobs = (BHistoryExtStatusJob[])jobService.getChildren(BHistoryExtStatusJob.class);
    // Any live status job blocks the new request with an error dialog; null entries are skipped.
    if (jobs != null)
    {
      for(int i=0; i<jobs.length; i++)
      {
        if (jobs[i] == null) continue;
        jobs[i].lease();
        if (jobs[i].isAlive())
        {
          BDialog.error(this, lex.getText("historyExtManager.commandFail"), lex.getText("historyExtManager.statusJobExists"));
          return;
        }
      }
    }

    // The first started job reveals the job bar, and the parent is relaid out to make room for it.
    if (!topPane.isVisible())
    {
      topPane.setVisible(true);
      topPane.getParentWidget().relayout();
    }
    
    BWidgetShell shell = getShell();
    // Busy mode lasts only for the service call, and exitBusy sits in finally so it is cleared
    // even when the call throws.
    if (shell != null) shell.enterBusy();
    try
    {
      final BOrd serviceOrd = BOrd.make(authority, "service:history:HistoryService");
      final BHistoryService service = (BHistoryService)serviceOrd.resolve().get();
  
      // Slots are named o0, o1, ... in selection order, so three selected rows give o0, o1 and o2.
      BVector extOrds = new BVector();
      for(int j=0; j<selections.length; j++)
        extOrds.add("o" + j, selections[j]);
  
      // The service returns the ord of the job it started; setJob resolves it and loads it into
      // the job bar.
      if (enable)
        setJob(service.enableExtensions(extOrds), service);
      else
        setJob(service.disableExtensions(extOrds), service);
    }
    catch(Exception e)
    {
      // On failure the error is shown and the previous job stays in the bar.
      e.printStackTrace();
      BDialog.error(this, lex.getText("historyExtManager.commandFail"), String.valueOf(e));
    }
    finally
    {
      if (shell != null) shell.exitBusy();
    }
  }

  /**
   * Rename history which belongs to extension identified by row index.
   */
  public void renameHistory(int index)
  {
    // -1 means the toolbar or menu was used, so the primary selected row is taken; the popup
    // passes the clicked row instead.
    if (index == -1) index = table.getSelection().getRow();

    if (index == -1) return;

    BHistoryExt extension = getExtensionForRow(index);

    if (extension == null) return;

    // The device name is optional: if the history space cannot be resolved, the dialog gets null.
    String deviceName = null;
    try
    {
      BOrd activeOrd = ((BWbShell)getShell()).getActiveOrd();
      BOrd spaceOrd = BOrd.make(activeOrd, "history:");
      BHistorySpace space = (BHistorySpace)spaceOrd.get();
      deviceName = space.getDeviceName();
    }
    catch(Exception knr) {}

    // Leasing to depth 1 loads the history config before its id is read.
    extension.lease(1);

    BHistoryNameDialog d = new BHistoryNameDialog(this,
      extension.getHistoryConfig().getId().getHistoryName(),
      deviceName);

    d.setBoundsCenteredOnOwner();
    d.open();

    if (d.isCancelled()) return;

    // The entered name is stored as a BFormat; the table is then rebuilt so the new name appears.
    extension.setHistoryName(BFormat.make(d.getHistoryName()));

    updateTable();
  }

  /**
   * Set system tags on the selected history extensions.
   */
  void editSystemTags(int index) throws Exception
  {
    // The chosen row only supplies the tags that seed the dialog; the result is written to every
    // selected extension, which can differ from a popup's clicked row.
    int row = index;
    if (row == -1) row = table.getSelection().getRow();

    if (row == -1) return;

    BHistoryExt extension = getExtensionForRow(row);

    if (extension == null) return;

    extension.lease(1);

    BNameList systemTags = extension.getHistoryConfig().getSystemTags();

    BHistorySystemTagsDialog d =
      new BHistorySystemTagsDialog(this, systemTags);

    d.setBoundsCenteredOnOwner();
    d.open();

    if (d.isCancelled()) return;

    // With replace the dialog tags overwrite each extension's tags; otherwise they are merged by
    // union, so existing a with dialog b gives a and b.
    boolean replace = d.isReplaceSystemTags();
    systemTags = d.getSystemTags();
    
    final BHistoryExt[] exts = getSelectedExts();
    // Leasing loads each selected extension's config before its tags are read.
    BComponent.lease(exts, 1);
    final int rowCount = exts.length;
    // All tag changes go into one transaction committed after the loop; an error on one extension
    // is printed and skipped so the others are still applied.
    final Transaction tx = ((BComponentSpace)getCurrentValueSpace()).newTransaction();
    for(int i=0; i<rowCount; i++)
    {
      try
      {
        BHistoryConfig config = exts[i].getHistoryConfig();
        BNameList oldTags = config.getSystemTags();
        BNameList newTags = systemTags;
        if (!replace) newTags = BNameList.union(oldTags, newTags);
        config.set(BHistoryConfig.systemTags, newTags, tx);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    tx.commit();
    updateTable();
  }


/////////////////////////////////////////////////////////////////
// Command
/////////////////////////////////////////////////////////////////

  public class EnableCollection extends Command
  {
    public EnableCollection()
    { 
      // Each command is owned by this view and takes its label and icon from this module's lexicon
      // entry.
      super(BHistoryExtManager.this, Sys.getModuleForClass(BHistoryExtManager.class),
                        "historyExtManager.enable"); 
    }
    
    public CommandArtifact doInvoke() 
    { 
      setCollectionEnabled(true); 
      return null; 
    }
  }
  
  public class DisableCollection extends Command
  { 
    public DisableCollection()
    {
     super(BHistoryExtManager.this, Sys.getModuleForClass(BHistoryExtManager.class),
                        "historyExtManager.disable");
    } 
    
    public CommandArtifact doInvoke() 
    { 
      setCollectionEnabled(false); 
      return null; 
    }
  }


  /**
   * Command used to rename histories.
   */
  public class RenameHistory extends Command
  {
    /**
     * -1 means use whatever row is selected when the command runs.
     */
    int index;
    
    public RenameHistory()
    {
      this(-1);
    }  
    
    public RenameHistory(int index)
    {
      super(BHistoryExtManager.this, Sys.getModuleForClass(BHistoryExtManager.class), "history.rename");
      this.index = index;
    }  

    public CommandArtifact doInvoke()
    {
      renameHistory(index);
      return null;
    }
  }
    
  /**
   * Subclasses supply a station-relative target ord; doInvoke resolves it against the active ord
   * and hyperlinks the shell there, and does nothing when the target is null.
   */
  public abstract class Goto extends Command
  {   
    int row;
    BITable<? extends BIObject> itable;
    
    public Goto(String key, int row, BITable<? extends BIObject> itable)
    {
      super(BHistoryExtManager.this, Sys.getModuleForClass(BHistoryExtManager.class), key);
      this.row = row;
      this.itable = itable;
    }

    public abstract BOrd getTargetOrd();
    
    public CommandArtifact doInvoke()
    {
      BOrd targetOrd = getTargetOrd();
      if (targetOrd == null) return null;      
      BOrd authority = ((BWbShell)BHistoryExtManager.this.getShell()).getActiveOrd();  
      BOrd hyperlinkOrd = BOrd.make(authority, targetOrd).normalize();     
      ((BWbShell)getShell()).hyperlink(hyperlinkOrd);
      
      return null;                      
    }
  }  
  
  /**
   * Goto the point to which the history extension belongs
   */ 
  public class GotoPoint extends Goto
  {
    public GotoPoint(int row, BITable<? extends BIObject> itable)
    {
      super("historyExtManager.goto.point", row, itable);
    }  
    
     public BOrd getTargetOrd()
     {
       // parent.toPathString leads to the component that holds the extension, not the extension
       // itself.
       return BOrd.make("slot:"+rootModel.getBITable().get(row).cell(itable.getColumns().get("parent.toPathString")).toString());
     }
  }  
  
  
  public class GotoHistory extends Goto
  {
    public GotoHistory(int row, BITable<? extends BIObject> itable)
    {
      super("historyExtManager.goto.history", row, itable);
    }      
    
     public BOrd getTargetOrd()
     {
       // An ord is only produced when the config's id is not null; otherwise doInvoke does
       // nothing.
       BHistoryExt ext = getExtensionForRow(row);
       ext.lease(1);
       BHistoryId id = ext.getHistoryConfig().getId();
       if (!(id.isNull()))  
         return BOrd.make("history:"+id.toString());
       
       return null;
     }
  }
  

  /**
   * Command used to edit system tags.
   */
  class EditSystemTags extends Command
  {
    /**
     * -1 means use the primary selected row when the command runs.
     */
    int index;
    
    public EditSystemTags()
    {
      this(-1);
    }
    
    public EditSystemTags(int index)
    {
      super(BHistoryExtManager.this, Sys.getModuleForClass(BHistoryExtManager.class), "historyExtManager.editSystemTags");
      this.index = index;  
    }    
    
    public CommandArtifact doInvoke() throws Exception
    {
      editSystemTags(index);
      return null;
    }
  }


/////////////////////////////////////////////////////////////////
// Table Controller
/////////////////////////////////////////////////////////////////

  private class Controller
    extends TableController
  {
    
    
    /**
     * A double click on any column opens the row's extension component.
     */
    protected void cellDoubleClicked(BMouseEvent event, int row, int col)
    {
      BIRandomAccessTable<? extends BIObject> itable = (BIRandomAccessTable<? extends BIObject>)rootModel.getBITable();
      ColumnList columns = itable.getColumns();
      String path = itable.get(row).cell(columns.get("toPathString")).toString();
      BOrd authority = ((BWbShell)getShell()).getActiveOrd();
      BOrd targetOrd = BOrd.make(authority, "slot:"+path).normalize();   
      ((BWbShell)getShell()).hyperlink(targetOrd);
    }
    
    /**
     * Builds a popup for the clicked row with its views and actions, goto commands and row-bound
     * rename and tag commands; the shared enable and disable commands still act on the whole
     * selection.
     */
    protected void cellPopup(BMouseEvent event, int row, int col)
    {
      BIRandomAccessTable<? extends BIObject> itable = (BIRandomAccessTable<? extends BIObject>)rootModel.getBITable();
      ColumnList columns = itable.getColumns();
      String path = itable.get(row).cell(columns.get("toPathString")).toString();
      BOrd authority = ((BWbShell)getShell()).getActiveOrd();
      BOrd targetOrd = BOrd.make(authority, "slot:"+path).normalize();   
      BComponent target = (BComponent)targetOrd.get();
      
      // create popup menu
      BMenu menu = new BMenu();
      menu.add(null, new BSubMenuItem(NavMenuUtil.makeViewsMenu(getTable(), target)));
      menu.add(null, new BSubMenuItem(NavMenuUtil.makeActionsMenu(getTable(), target)));
      menu.add(null, new BSeparator());
      menu.add(null, new GotoPoint(row, itable));
      menu.add(null, new GotoHistory(row, itable));
      menu.add(null, new BSeparator());
      menu.add("enable", enableCollection);
      menu.add("disable", disableCollection);
      menu.add(null, new BSeparator());
      menu.add("rename", new RenameHistory(row));
      menu.add("editSystemTags", new EditSystemTags(row));      
      menu.open(getTable(), event.getX(), event.getY());
    }
  }
  
  private class CellRenderer
    extends TableCellRenderer
  {
    public BBrush getForeground(Cell cell)
    {
      BIRandomAccessTable<? extends BIObject> itable = (BIRandomAccessTable<? extends BIObject>)rootModel.getBITable();
      ColumnList columns = itable.getColumns();
      // Finds the hidden status.bits column by name in the current table's columns.
      if (itable != lastTable || statusCol == -1) 
      {
        statusCol = columns.indexOf("status.bits");
      }

      BBrush fg = super.getForeground(cell);
      // The row's status bits decide the color: a status that is not ok takes the status
      // foreground color, and an ok one keeps the default.
      int statusBits = DataTypes.otoi(itable.get(cell.row).cell(columns.get(statusCol)));    
      BStatus status = BStatus.make(statusBits);
      if (!status.isOk())
        return ((BColor)status.getForegroundColor(null)).toBrush();
      
      return fg;
    }  
    
    
    public BBrush getBackground(Cell cell)
    {
      BIRandomAccessTable<? extends BIObject> itable = (BIRandomAccessTable<? extends BIObject>)rootModel.getBITable();
      ColumnList columns = itable.getColumns();
      if (itable != lastTable || statusCol == -1) 
      {
        statusCol = columns.indexOf("status.bits");
      }
    
      BBrush bg = super.getBackground(cell);
      // Same rule as the foreground: a status that is not ok takes the status background color.
      int statusBits = DataTypes.otoi(itable.get(cell.row).cell(columns.get(statusCol)));    
      BStatus status = BStatus.make(statusBits);
      if (!status.isOk())
        return ((BColor)status.getBackgroundColor(null)).toBrush();
      
      return bg;
    }          
    
    /**
     * Table and column index that the status column lookup reads and writes.
     */
    BIRandomAccessTable<? extends BIObject> lastTable = null;
    int statusCol = -1;
  }

/////////////////////////////////////////////////////////////////
// State
/////////////////////////////////////////////////////////////////

  private static class State
  {
    /**
     * Scroll bar positions kept for one target; both start at zero.
     */
    public String toString() { return "vscroll=" + vscroll + ", hscroll=" + hscroll; }
    
    public int vscroll = 0;
    public int hscroll = 0;
  }
  
  private State state = new State();

  /**
   * Keyed by the active target's ord without its view query, so the same component shares scroll
   * state across views; null when there is no shell.
   */
  private String toKey() 
  { 
    BWbShell shell = getWbShell();
    if (shell == null) return null;

    return "" +  shell.getActiveOrdTarget().getOrdWithoutViewQuery(); 
  }
  
  /** Restore the scroll position */
  public void doRestoreState()
  {
    // Without a shell nothing is restored; a target seen for the first time scrolls to zero.
    if (toKey() == null) return;
    
    state = states.get(toKey());
    if (state == null) state = new State();
    
    table.getVscrollBar().setPosition(state.vscroll);
    table.getHscrollBar().setPosition(state.hscroll);
  }
  
  private State currentState()
  {
    State current = new State();
    current.vscroll = table.getVscrollBar().getPosition();
    current.hscroll = table.getHscrollBar().getPosition();
    
    return current;
  }

  /**
   * Static so positions outlive this view instance and are shared by every instance in the VM.
   */
  private static HashMap<String, State> states = new HashMap<String, State>();

  /**
   * Saves the current positions when the view is left; the key can be null, which HashMap accepts.
   */
  public void deactivated()
  {
    states.put(toKey(), currentState());
  }

/////////////////////////////////////////////////////////////////
// job 
/////////////////////////////////////////////////////////////////

  public void handleComponentEvent(BComponentEvent event)
  {
    // The superclass handles the event first; only events whose source is the current job are then
    // checked.
    super.handleComponentEvent(event);

    if (getJob() == event.getSourceComponent())
    {
      BJob job = (BJob)event.getSourceComponent();
      // jobComplete ensures the completion refresh runs once per job even if more events arrive.
      if (job.getJobState().isComplete() && !jobComplete)
      {
        jobComplete = true;
        jobComplete(job);
      }
    }
  }

  /** Return the current job being run by this view. */
  private BJob getJob() { return job; }

  /** Set the current job being run by this view. */
  private void setJob(BJob job)
  {
    // Resetting jobComplete and registering for events lets handleComponentEvent see this job's
    // state changes.
    this.job = job;
    jobComplete = false;
    registerForComponentEvents(job);

    jobBar.load(job);

    // check for a job that has already completed
    if (job != null &&
       job.getJobState().isComplete() &&
       !jobComplete)
    {
      jobComplete = true;
      jobComplete(job);
    }
  }

  private void setJob(BOrd jobOrd, BHistoryService service)
    throws Exception
  {
    // resolve the job relative to the service's space
    service.getComponentSpace().sync();
    BJob job = (BJob)jobOrd.get(service);
    setJob(job);
  }

  /** Callback that the job has completed */
  private void jobComplete(BJob job)
  {
    // Rebuilding the table shows the extensions' new status after the job.
    updateTable();
  }

/////////////////////////////////////////////////////////////////
//
/////////////////////////////////////////////////////////////////

  private static final String[] ATTRS =
    {
      "parent.toPathString",
      "toPathString",
      "name",
      "historyConfig.id.historyDisplayName",
      "status.toString",
      "status.bits",
      "historyConfig.systemTags",
    };

  /**
   * Root columns shown at first: point, extension, history name, status and system tags.
   */
  private static final int[] DISPLAY = {0, 2, 3, 4, 6};

  private static Lexicon lex = Lexicon.make("history");

  private BTable table;
  private CollectionTableModel rootModel;
  private Command enableCollection;
  private Command disableCollection;
  private Command renameHistory;
  private Command editSystemTags;

  private IntHashMap nameMap;
  private BBorderPane topPane;
  private BJobBar jobBar;
  private BJob job;
  /**
   * True once the completion of the current job has been handled; setJob resets it.
   */
  private boolean jobComplete;
  private BTitlePane tablePane;
    
/////////////////////////////////////////////////////////////////
// Type
/////////////////////////////////////////////////////////////////

   public Type getType() { return TYPE; }   
   public static final Type TYPE = Sys.loadType(BHistoryExtManager.class);
}
