/*
 * Lists every alarm source extension in the station in a table, and lets the user enable or
 * disable their toOffnormal and toFault transitions and edit their alarm class and instructions.
 * Loading a BAlarmService runs a BQL query and wraps the result in a chain of table models: a
 * collection model, then a column-renaming model, then AlarmExtTableModel, which hides columns and
 * keeps the sort. The enable commands refuse to run while any alarm extension status job is alive.
 * They then start a job through the alarm service, show it in a job bar, and rebuild the table
 * once a component event reports the job complete. The edit commands write straight to the
 * selected extensions and then rebuild the table.
 */
package com.tridium.alarm.ui;

import com.tridium.alarm.BAlarmExtStatusJob;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.bql.filter.ColumnNameTableModel;
import com.tridium.workbench.job.BJobBar;
import com.tridium.workbench.util.CollectionTableModel;

import java.util.Map;

import javax.baja.alarm.BAlarmInstructions;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.alarm.ext.BAlarmState;
import javax.baja.collection.BIRandomAccessTable;
import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.collection.Tables;
import javax.baja.data.BIDataTable;
import javax.baja.data.DataTypes;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.job.BJob;
import javax.baja.job.BJobService;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.IntHashMap;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIObject;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BSubMenuItem;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.WrapperTableModel;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.nav.menu.NavMenuUtil;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BAlarmExtManager is used to manage alarm extensions.
 *
 */
public class BAlarmExtManager
    extends BWbComponentView
{
  /*+ ------------------------------------------------------------ +*/
  /*+                       DEFAULT ACTIONS                        +*/
  /*+ ------------------------------------------------------------ +*/

  /**
   * Slot for the {@code updateCommands} action.
   */
  public static final Action updateCommands = newAction( 4, null );

  /**
   * Invoke the {@code updateCommands} action.
   */
  public void updateCommands()
  {
    invoke( updateCommands, null, null );
  }

  public Type getType() { return TYPE; }
  /**
   * The type is registered once from this class, and getType returns it for every instance.
   */
  public static final Type TYPE = Sys.loadType(BAlarmExtManager.class);

  /** AlarmExtManager view. */
  public BAlarmExtManager()
  {
    // The top region holds the job bar and stays hidden until an enable command first runs. The
    // centre holds the titled extension table.
    final javax.baja.ui.pane.BEdgePane content = new javax.baja.ui.pane.BEdgePane();

    jobBar = new BJobBar();
    attach(jobBar);
    javax.baja.ui.pane.BBorderPane jobPane = new javax.baja.ui.pane.BBorderPane(jobBar, BBorder.solid, BInsets.make(0D, 5D, 0D, 5D));
    jobPane.setFill(Theme.widget().getWindowBackground());
    // Wraps the padded, window-filled job bar in a second, inset border.
    jobPane = new javax.baja.ui.pane.BBorderPane(jobPane, BBorder.inset, BInsets.DEFAULT);

    topPane = new javax.baja.ui.pane.BBorderPane(jobPane, BInsets.make(0D, 0D, 5D, 0D));
    content.setTop(topPane);
    topPane.setVisible(false);

    table = new BTable();
    // The controller navigates on double-click and builds the right-click menu. The renderer
    // colours rows by alarm state.
    table.setController(new Controller());
    table.setCellRenderer(new CellRenderer());

    content.setCenter ( BTitlePane.makePane ( lex.getText( "alarm.alarmSourceExts" ),
        table, lex.getText( "alarm.exts" ) ) );

    setContent(content);

    // Each command is created once and reused by every popup menu, so the toggles keep their
    // selected state between menus.
    enableToOffnormal = new EnableToOffnormal();
    enableToFault = new EnableToFault();
    editAlarmClass = new EditAlarmClass();
    editInstructions = new EditInstructions();

    // The link invokes updateCommands each time the table selection changes.
    add ( "selectionLink", new BLink ( table, BTable.selectionModified, updateCommands ) );

    // The keys are column indices of the query result, in ATTRS order, so 0 is parent.toPathString
    // and is labelled with alarm.point. Columns 1, 6 and 9 get no label.
    nameMap = new IntHashMap(); // mapping column names
    nameMap.put(0, "alarm.point");
    nameMap.put(2, "alarm.extension");
    nameMap.put(3, "alarm.alarmState");
    nameMap.put(4, "alarm.toOffnormalEnabled.label");
    nameMap.put(5, "alarm.toFaultEnabled.label");
    nameMap.put(7, "alarm.alarmClass");
    nameMap.put(8, "alarm.instructions");
  }

//////////////////////////////////////////////////////////////////////////
// Model
//////////////////////////////////////////////////////////////////////////

  /**
   * Load the alarm service and build the extension table.
   *
   * @param c The load context.
   */
  @Override
  protected void doLoadValue(BObject value, Context c)
      throws Exception {
    // The value must be a BAlarmService, or this cast throws. The display name map is read before
    // updateTable so that AlarmExtTableModel.getValueAt can use it while rows render.
    alarmService = (BAlarmService)value;
    alarmClassDisplayNameMap = alarmService.getAlarmClassDisplayNameMap(c);
    updateTable();
    table.fireTableModified(null);
  }

  private void updateTable()
  {
    // query the station for all alarm source extensions
    BOrd ord = ((BWbShell)getShell()).getActiveOrd();
    ord = BOrd.make(ord, query()).normalize();
    // The query result is slurped into a random-access table. The collection model sorts its own
    // copy of it, so display rows index that copy and not this one.
    itable = Tables.slurp((BITable)ord.resolve().get());

    // The old model's sort column and direction are captured before it is replaced, so a rebuild
    // after a job or an edit keeps the user's sort.
    boolean prevSorted = false;
    int sortCol = -1;
    boolean sortAsc = true;
    if (table.getModel() instanceof AlarmExtTableModel)
    {
      prevSorted = true;
      sortCol = ((AlarmExtTableModel)table.getModel()).sortCol;
      sortAsc = ((AlarmExtTableModel)table.getModel()).sortAsc;
    }

    // The models are chained as query table, then CollectionTableModel, then ColumnNameTableModel
    // (labels through the lexicon), then AlarmExtTableModel, which shows only the DISPLAY columns.
    collectionModel = new CollectionTableModel((BITable)itable, (Context)this.getCurrentContext());
    ColumnNameTableModel renameModel = new ColumnNameTableModel(collectionModel, nameMap, lex);

    // hide the path and ordinal columns, keep the previous sort
    AlarmExtTableModel hideModel = new AlarmExtTableModel(renameModel, DISPLAY);
    // Columns 1 (toPathString) and 6 (alarmState.ordinal) are hidden from view, but navigation and
    // colouring still read them through the root model.
    hideModel.setColumnShowable(1, false);
    hideModel.setColumnShowable(6, false);

    // A sortCol of -1 means the previous model was never sorted, so the first load and unsorted
    // reloads keep query order.
    if (prevSorted && sortCol != -1) hideModel.sortByColumn(sortCol, sortAsc);

    table.setModel(hideModel);
    table.relayout();

  }

  /**
   * Builds, for example, "station:|slot:/|bql:select parent.toPathString, toPathString, ... status
   * from alarm:AlarmSourceExt". The order of ATTRS fixes every column index used in this view.
   */
  private String query()
  {
    StringBuffer s = new StringBuffer( 128 );
    s.append("station:|slot:/|bql:select ");
    for (int i=0; i<ATTRS.length; ++i)
    {
      if (i != 0) s.append(", ");
      s.append(ATTRS[i]);
    }
    s.append(" from alarm:AlarmSourceExt");
    return s.toString();
  }

  /**
   * Callback for the updateCommands action.
   */
  public void doUpdateCommands()
  {
  }

  /**
   * Returns one station slot ord per selected row, built from that row's toPathString cell. An
   * empty selection yields an empty array, which the enable methods treat as nothing to do. The
   * column is found by name in itable, then read from the collection model's table row, so the two
   * tables must share the same column list.
   */
  public BOrd[] getSelectedOrds()
  {
    int[] selectedRows = table.getSelection().getRows();
    int rowCount = selectedRows.length;
    BOrd[] ords = new BOrd[rowCount];
    for (int i = 0; i < rowCount; i++)
    {
      // Selection rows are display rows, which index the sorted collection model, not itable.
      String path = collectionModel.getBITable().get(selectedRows[i]).cell(itable.getColumns().get("toPathString")).toString();
      ords[i] = BOrd.make("station:|slot:" + path).normalize();
    }

    return ords;
  }

  /**
   * Resolves the extension for a display row relative to the active ord. The cast fails if the
   * slot no longer holds a BAlarmSourceExt.
   */
  public BAlarmSourceExt getExtensionForRow(int rowIndex)
  {
    // Column 1 of the root model, which sorts with the table, is the extension's own slot path.
    String path = collectionModel.getValueAt(rowIndex, 1).toString();
    BOrd ord = ((BWbShell)getShell()).getActiveOrd();
    ord = BOrd.make(ord, "slot:" + path).normalize();
    return (BAlarmSourceExt) ord.resolve().get();
  }

  /**
   * The selected state of the enableToOffnormal toggle decides whether the service enables or
   * disables the transition. At most one status job is started at a time: any live
   * BAlarmExtStatusJob under the JobService aborts this call with an error dialog.
   */
  public void enableToOffnormal()
  {
    BOrd[] selections = getSelectedOrds();
    if (selections.length == 0) return;
    // check for pending job

    BOrd ord = ((BWbShell)getShell()).getActiveOrd();
    ord = BOrd.make(ord, "service:baja:JobService");
    BJobService jService = (BJobService) ord.resolve().get();
    // Leasing the service and each job keeps their proxies current, so getChildren and isAlive
    // reflect the station's state.
    jService.lease();
    BAlarmExtStatusJob[] jobs = (BAlarmExtStatusJob[])jService.getChildren(BAlarmExtStatusJob.class);
    if (jobs != null)
    {
      for(int i = 0; i < jobs.length; i++)
      {
        if (jobs[i] != null)
        {
          jobs[i].lease();
          if (jobs[i].isAlive())
          {
            BDialog.error(this, lex.getText("alarmExtManager.commandFail"), lex.getText("alarmExtManager.statusJobExists"));
            return;
          }
        }

      }
    }

    // The job bar is revealed on first use. The parent must relayout, because setVisible only
    // invalidates the layout.
    if (!topPane.isVisible())
    {
      topPane.setVisible(true); // invalidates the layout
      topPane.getParentWidget().relayout(); // update the layout
    }

    BWidgetShell shell = getShell();
    // enterBusy is paired with exitBusy in the finally block, so the shell leaves the busy state
    // even when the service call throws.
    if (shell != null) shell.enterBusy();

    try
    {
      ord = ((BWbShell)getShell()).getActiveOrd();
      ord = BOrd.make(ord, "service:alarm:AlarmService");
      BAlarmService service = (BAlarmService) ord.resolve().get();
      BVector extOrds = new BVector();
      // Selections are stored under slots named by position, for example o0 and o1 for two rows.
      for(int i = 0; i < selections.length; i++)
        extOrds.add("o" + i, selections[i]);

      if (enableToOffnormal.isSelected())
        setJob(service.enableToOffnormal(extOrds), service);
      else
        setJob(service.disableToOffnormal(extOrds), service);
    }
    catch(Exception e)
    {
      // A failure here is only printed to the console. No dialog is shown and no job is set.
      e.printStackTrace();
    }
    finally
    {
      if (shell != null) shell.exitBusy();
    }
  }

  /**
   * Mirrors enableToOffnormal for the toFault transition: the same live-job check, job bar reveal
   * and busy handling, with the enableToFault toggle choosing enable or disable.
   */
  public void enableToFault()
  {
    BOrd[] selections = getSelectedOrds();
    if (selections.length == 0) return;

    BOrd ord = ((BWbShell)getShell()).getActiveOrd();
    ord = BOrd.make(ord, "service:baja:JobService");
    BJobService jService = (BJobService) ord.resolve().get();
    jService.lease();
    BAlarmExtStatusJob[] jobs = (BAlarmExtStatusJob[])jService.getChildren(BAlarmExtStatusJob.class);
    if (jobs != null)
    {
      for(int i = 0; i < jobs.length; i++)
      {
        if (jobs[i] != null)
        {
          jobs[i].lease();
          if (jobs[i].isAlive())
          {
            BDialog.error(this, lex.getText("alarmExtManager.commandFail"), lex.getText("alarmExtManager.statusJobExists"));
            return;
          }
        }

      }
    }

    if (!topPane.isVisible())
    {
      topPane.setVisible(true); // invalidates the layout
      topPane.getParentWidget().relayout(); // update the layout
    }
    BWidgetShell shell = getShell();
    if (shell != null) shell.enterBusy();

    try
    {
      ord = ((BWbShell)getShell()).getActiveOrd();
      ord = BOrd.make(ord, "service:alarm:AlarmService");
      BAlarmService service = (BAlarmService) ord.resolve().get();
      BVector extOrds = new BVector();
      for(int i = 0; i < selections.length; i++)
        extOrds.add("o" + i, selections[i]);

      if (enableToFault.isSelected())
        setJob(service.enableToFault(extOrds), service);
      else
        setJob(service.disableToFault(extOrds), service);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (shell != null) shell.exitBusy();
    }
  }

  /**
   * Menu toggle that delegates to enableToOffnormal. Its selected state is primed from the row
   * when the popup opens for a single selection.
   */
  public class EnableToOffnormal
      extends ToggleCommand
  {
    public EnableToOffnormal()
    {
      super( BAlarmExtManager.this, Sys.getModuleForClass ( BAlarmExtManager.class ),"alarm.toOffnormalEnabled" );
    }

    public CommandArtifact doInvoke()
    {
      enableToOffnormal();
      return null;
    }
  }
  /**
   * Menu toggle that delegates to enableToFault, primed the same way as EnableToOffnormal.
   */
  public class EnableToFault
      extends ToggleCommand
  {
    public EnableToFault()
    {
      super( BAlarmExtManager.this, Sys.getModuleForClass ( BAlarmExtManager.class ),"alarm.toFaultEnabled" );
    }

    public CommandArtifact doInvoke()
    {
      enableToFault();
      return null;
    }
  }

  /**
   * Edits the alarm class of every selected row at once. With exactly one row selected, the editor
   * starts from that extension's current class; otherwise it starts from an empty name.
   */
  public class EditAlarmClass
      extends Command
  {
    public EditAlarmClass()
    {
      super( BAlarmExtManager.this, Sys.getModuleForClass ( BAlarmExtManager.class ), "alarm.editAlarmClass" );
    }

    public CommandArtifact doInvoke()
    {

      int[] selectedRows = table.getSelection().getRows();

      String acName = "";

      if (selectedRows.length == 1)
      {  // prefill only for a single selection
        BAlarmSourceExt extension = getExtensionForRow(selectedRows[0]);
        extension.lease();
        acName = extension.getAlarmClass();
      }

      BAlarmClassFE acFE = new BAlarmClassFE();
      // The field editor is a child of this view only while loadValue runs, and is removed again
      // before the dialog opens.
      BAlarmExtManager.this.add("temp", acFE);
      acFE.loadValue(BString.make(acName), null);
      BAlarmExtManager.this.remove("temp");
      int retVal = BDialog.open(BAlarmExtManager.this, lex.get("alarm.editAlarmClass.label"), acFE, 3, null);

      // A return value of 1 applies the edit. Any other result leaves the extensions untouched.
      // Exceptions while saving are reported, and the table is refreshed anyway.
      if (retVal == 1)
      {
        try
        {
          // The single saved class name is applied to every selected extension, so a multi-row
          // edit sets them all to the same class.
          acName = acFE.saveValue(BString.make(acName), null).toString();
          for(int i = 0; i < selectedRows.length; i++)
          {
            BAlarmSourceExt extension = getExtensionForRow(selectedRows[i]);
            extension.lease();
            extension.setAlarmClass(acName);
          }
        }
        catch(Exception e)
        {
          BDialog.error(BAlarmExtManager.this, lex.getText("alarmExtManager.commandFail"), e.toString());
        }

        // The table is rebuilt after an applied edit even when saving failed part-way, so it shows
        // what the extensions now hold.
        updateTable();
      }

      return null;
    }
  }

  /**
   * Works like EditAlarmClass for alarm instructions. A multi-row selection starts the editor from
   * BAlarmInstructions.NULL.
   */
  public class EditInstructions
      extends Command
  {
    public EditInstructions()
    {
      super( BAlarmExtManager.this, Sys.getModuleForClass( BAlarmExtManager.class ),"alarm.editInstructions" );
    }

    public CommandArtifact doInvoke()
    {

      int[] selectedRows = table.getSelection().getRows();

      BAlarmInstructions inst = BAlarmInstructions.NULL;

      if (selectedRows.length == 1)
      {  // prefill only for a single selection
        BAlarmSourceExt extension = getExtensionForRow(selectedRows[0]);
        extension.lease();
        inst = extension.getAlarmInstructions();
      }

      BInstructionsFE iFE = new BInstructionsFE();
      BAlarmExtManager.this.add("temp", iFE);
      iFE.loadValue(inst, null);
      BAlarmExtManager.this.remove("temp");
      int retVal = BDialog.open(BAlarmExtManager.this, lex.get("alarm.editInstructions.label"), iFE, 3, null);

      if (retVal == 1)
      {
        try
        {
          // The edited instructions replace those of every selected extension.
          inst = (BAlarmInstructions)iFE.saveValue(inst, null);
          for(int i = 0; i < selectedRows.length; i++)
          {
            BAlarmSourceExt extension = getExtensionForRow(selectedRows[i]);
            extension.lease();
            extension.setAlarmInstructions(inst);
          }
        }
        catch(Exception e)
        {
          BDialog.error(BAlarmExtManager.this, lex.getText("alarmExtManager.commandFail"), e.toString());
        }

        updateTable();
      }

      return null;
    }
  }

  /**
   * Controller
   */
  private class Controller
      extends TableController
  {
    // link to the point for the double clicked alarm source
    protected void cellDoubleClicked(BMouseEvent e, int row, int col)
    {
      itable.getColumns();
      BOrd xOrd = null;
      // Column 1 of the collection model is the extension's slot path, so a double-click
      // hyperlinks to the extension itself.
      String path = collectionModel.getValueAt(row, 1).toString();
      BOrd ord = ((BWbShell)getShell()).getActiveOrd();
      xOrd = BOrd.make(ord, "slot:" + path).normalize();

      if (xOrd != null) ((BWbShell)getShell()).hyperlink(xOrd);
    }

    // popup menu for the clicked alarm source
    protected void cellPopup(BMouseEvent e, int row, int col)
    {
      // The menu holds the extension's views and actions submenus, a goto-point entry, and the
      // four shared commands.
      ColumnList cols = itable.getColumns();

      String path = collectionModel.getValueAt(row, 1).toString();
      BOrd ord = ((BWbShell)getShell()).getActiveOrd();
      ord = BOrd.make(ord, "slot:" + path).normalize();
      BComponent compy = (BComponent)ord.get();

      BMenu menu = new BMenu();

      menu.add(null, new BSubMenuItem(NavMenuUtil.makeViewsMenu(getTable(), compy)));
      menu.add(null, new BSubMenuItem(NavMenuUtil.makeActionsMenu(getTable(), compy)));

      menu.add(null, new BSeparator());

      menu.add(null, new GotoPoint(row, itable));

      menu.add(null, new BSeparator());

      // Toggle states are primed from the clicked row only for a single selection. With several
      // rows selected they keep whatever state they last had.
      if (table.getModel().getSelection().getRows().length == 1)
      {
        // DataTypes.otob turns the boolean cell of the query result into a Java boolean.
        enableToOffnormal.setSelected(DataTypes.otob(collectionModel.getBITable().get(row).cell(cols.get("alarmEnable.isToOffnormal"))));
        enableToFault.setSelected(DataTypes.otob(collectionModel.getBITable().get(row).cell(cols.get("alarmEnable.isToFault"))));
      }

      menu.add("toOffnormal", enableToOffnormal);
      menu.add("toFault", enableToFault);
      menu.add("editAlarmClass", editAlarmClass);
      menu.add("editInstructions", editInstructions);

      menu.open(getTable(), e.getX(), e.getY());
    }
  }

  /**
   * Cell Renderer
   */
  private class CellRenderer
      extends TableCellRenderer
  {
    /**
     * Rows in any non-normal alarm state get white text. stateOrdCol is the column index cached by
     * paintCellBackground.
     */
    public BBrush getForeground(TableCellRenderer.Cell cell)
    {
      int stateOrd = Integer.parseInt(((WrapperTableModel)table.getModel()).getRootModel().getValueAt(cell.row, stateOrdCol).toString());
      return (stateOrd == BAlarmState.normal.getOrdinal()) ? super.getForeground(cell) : BColor.white.toBrush();
    }

    protected void paintCellBackground(Graphics g, TableCellRenderer.Cell cell)
    {
      if (cell.selected)
      {
        super.paintCellBackground(g, cell);
        return;
      }
      try
      {
        ColumnList cols = itable.getColumns();
        if ((itable == lastTable) && (stateOrdCol != -1))
        {
        }
        else
        {
          // Finds the root column index by name, which is 6 under the ATTRS order.
          stateOrdCol = cols.indexOf("alarmState.ordinal");
        }

        BColor bg = null;
        BColor fg = null;

        TableModel tModel = table.getModel();
        if (!(tModel instanceof WrapperTableModel))
        {
          super.paintCellBackground(g, cell);
          return;
        }

        // For example, a fault ordinal gets the fault colours, any other non-normal ordinal gets
        // the alarm colours, and normal leaves bg null so the theme text brush is used with no
        // fill.
        int stateOrd = Integer.parseInt((
            (WrapperTableModel)tModel).getRootModel().getValueAt(cell.row,
            stateOrdCol).toString());
        if (stateOrd != BAlarmState.normal.getOrdinal())
        {
          if (stateOrd == BAlarmState.fault.getOrdinal())
          {
            bg = (BColor)BStatus.faultBg;
            fg = (BColor)BStatus.faultFg;
          }
          else
          {
            bg = (BColor)BStatus.alarmBg;
            fg = (BColor)BStatus.alarmFg;
          }
        }

        if (bg != null)
        {
          g.setBrush(bg);
          g.fillRect(0.0D, 0.0D, cell.width, cell.height);
          g.setBrush(fg);
        }
        else g.setBrush(Theme.table().getTextBrush());
        g.setFont(Theme.table().getCellFont());
      } catch (ClassCastException | NullPointerException ce)
      {
        // A model of another shape or a missing value falls back to the default background instead
        // of failing the paint.
        super.paintCellBackground(g, cell);
      }
    }

    BIDataTable<? extends javax.baja.sys.BIObject> lastTable = null;
    int stateOrdCol = -1;
  }

  //////////////////////////////////////////////////////////////////////////
  // Goto Commands
  //////////////////////////////////////////////////////////////////////////
  public abstract class Goto
      extends Command
  {
    /**
     * Captures the row and table when the menu is built. doInvoke resolves the target ord against
     * the active ord and hyperlinks to it, and does nothing when the target is null.
     */
    public Goto(String key, int row, BITable<? extends BIObject> itable)
    {
      super( BAlarmExtManager.this, Sys.getModuleForClass ( BAlarmExtManager.class ),key );
      this.row   = row;
      this.itable = itable;
    }

    public abstract BOrd getTargetOrd();

    public CommandArtifact doInvoke()
    {
      BOrd ord = getTargetOrd();
      if (ord == null) return null;

      BOrd base = ((BWbShell)BAlarmExtManager.this.getShell()).getActiveOrd();
      ord = BOrd.make(base, ord).normalize();
      ((BWbShell)getShell()).hyperlink(ord);
      return null;
    }

    int row;
    BITable<? extends BIObject> itable;
  }

  //////////////////////////////////////////////////////////////////////////
  // GotoPointCommand
  //////////////////////////////////////////////////////////////////////////
  public class GotoPoint
      extends Goto
  {
    public GotoPoint(int row, BITable<? extends BIObject> itable)
    {
      super("alarmExtManager.goto.point", row, itable);
    }

    public BOrd getTargetOrd()
    {
      // Root column 0 holds parent.toPathString, so this navigates to the component that owns the
      // extension.
      return BOrd.make("slot:" + collectionModel.getValueAt(row, 0));
    }
  }

  /**
   * Records the last sort requested so that updateTable can reapply it to the next model it
   * builds.
   */
  public class AlarmExtTableModel
      extends DynamicTableModel
  {
    public AlarmExtTableModel(TableModel root, int[] showColumns)
    {
      super(root, showColumns);
    }

    public AlarmExtTableModel(TableModel root)
    {
      super(root);
    }

    public int sortCol = -1;
    public boolean sortAsc = true;

    public void sortByColumn(int col, boolean ascending)
    {
      sortCol = col;
      sortAsc = ascending;
      super.sortByColumn(col, ascending);
    }

    public Object getValueAt(int row, int col)
    {
      Object value = super.getValueAt(row, col);
      // Root column 7 is alarmClass. Display names come from the map loaded in doLoadValue; a
      // missing name is fetched from the service and cached. If the lookup throws, the raw class
      // name is shown instead.
      if (toRootColumnIndex(col) == 7)
      {
        // show the alarm class display name, cached per class name
        try
        {
          String alarmClassName = value.toString();
          String alarmClassDisplayName = alarmClassDisplayNameMap.get(alarmClassName);
          if (alarmClassDisplayName == null)
          {
            alarmClassDisplayName = alarmService.getAlarmClassDisplayName(BString.make(alarmClassName), null).toString();
            alarmClassDisplayNameMap.put(alarmClassName, alarmClassDisplayName);
          }
          return alarmClassDisplayName;
        }
        catch(Exception e)
        {
        }
        return value.toString();
      }
      if (value instanceof java.lang.String)
      {
        // Other string cells, such as paths and names, are shown with slot path escapes removed.
        value = SlotPath.unescape((String)value);
      }
      return value;
    }
  }

//////////////////////////////////////////////////////////////////////////
// Job
//////////////////////////////////////////////////////////////////////////

  /**
   * Get job.
   */
  private BJob getJob()
  {
    return job;
  }

  /**
   * Set job.
   */
  private void setJob(BJob job)
  {
    // Resets the completion flag, subscribes to the job's events and shows the job in the bar. A
    // job that is already complete runs jobComplete right away; otherwise handleComponentEvent
    // runs it later. The flag makes the handler run once per job.
    this.job = job;

    jobComplete = false;
    registerForComponentEvents(job);
    jobBar.load(job);
    if (job != null && (job.getJobState().isComplete() && !jobComplete))
    {
      jobComplete = true;
      jobComplete(job);
    }
  }

  private void setJob(BOrd jobOrd, BAlarmService service)
    throws Exception
  {
    // The component space is synced first, so the job the service just created can be resolved
    // from the returned ord.
    service.getComponentSpace().sync();
    BJob job = (BJob)jobOrd.get(service); // resolve the job relative to the service
    setJob(job);
  }

  /**
   * Job complete handler.
   */
  private void jobComplete(BJob job)
  {
    // Rebuilding the table shows the new enable states produced by the finished job.
    updateTable();
  }

  /**
   * Any event from the registered job checks for completion. Later events from a finished job are
   * ignored because jobComplete is already true.
   */
  public void handleComponentEvent(BComponentEvent event)
  {
    BJob j = getJob();
    if (j != null && j.getJobState().isComplete() && !jobComplete)
    {
      jobComplete = true;
      jobComplete(j);
    }
  }

// the columns selected by the query
  private static final String[] ATTRS =
  {
    "parent.toPathString", "toPathString", "name", "alarmState", "alarmEnable.isToOffnormal", "alarmEnable.isToFault",
    "alarmState.ordinal", "alarmClass", "alarmInstructions", "status"
  };

// columns to display
  private static final int[] DISPLAY =
  {
    0, 2, 3, 4, 5, 7, 8
  };

  /**
   * Supplies every label, column name and error text in this view from the alarm lexicon.
   */
  private static Lexicon lex = Lexicon.make("alarm");

  private BAlarmService alarmService;


  private BTable table;
  /**
   * The current query result, replaced on every updateTable. Column lookups by name use it.
   */
  private BIRandomAccessTable<? extends BIObject> itable;
  private CollectionTableModel collectionModel;
  private ToggleCommand enableToOffnormal;
  private ToggleCommand enableToFault;
  private Command editAlarmClass;
  private Command editInstructions;

  private IntHashMap nameMap;

  private javax.baja.ui.pane.BBorderPane topPane;
  private BJobBar jobBar;
  private BJob job;
  private boolean jobComplete;

  /**
   * Maps alarm class names to display names. It is loaded on each doLoadValue and added to by
   * AlarmExtTableModel.getValueAt.
   */
  private Map<String,String> alarmClassDisplayNameMap;

}
