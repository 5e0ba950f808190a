/*
 * Shows a table of the station's alarm classes, with per-class alarm counts and a totals row, and
 * lets the user jump to an alarm class. Each load runs a BQL query against the station and copies
 * the result into a random-access table held in itable. That table is wrapped in a chain of
 * models: a collection model, a model that renames columns from the lexicon, and a sortable model
 * that can hide columns. The controller, the Goto commands and the cell renderer read rows by view
 * index from itable or the model. The last two view rows are a blank separator and a totals row,
 * and the controller and renderer count back from the row count to find them.
 */
package com.tridium.alarm.ui;

import com.tridium.ui.theme.Theme;
import com.tridium.workbench.bql.filter.ColumnNameTableModel;
import com.tridium.workbench.util.CollectionTableModel;

import javax.baja.collection.BIRandomAccessTable;
import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.collection.Tables;
import javax.baja.gx.BBrush;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.IntHashMap;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIObject;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BAlarmClassSummary is used to show a table with various information on the alarm classes in the system.
 *
 */
public class BAlarmClassSummary extends BWbComponentView
{
  public void updateCommands() { invoke(updateCommands, null, null); }
  /**
   * Hidden action that is linked to the table's selectionModified topic in the constructor.
   */
  public static final Action updateCommands = newAction(Flags.HIDDEN, null);
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmClassSummary.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  public BAlarmClassSummary()
  {
    table.setController(new Controller());
    table.setCellRenderer(new CellRenderer());
    // The table sits inside a titled pane whose title is the type's display name.
    setContent(BTitlePane.makePane(TYPE.getDisplayName(null), table, lex.getText("alarm.alarmClasses")));

    // Each change of selection in the table fires updateCommands through this link, which ends in
    // doUpdateCommands.
    add("selectionLink", new BLink(table, BTable.selectionModified, updateCommands));
    
    // Maps each root column index, in ATTRS order, to the lexicon key that ColumnNameTableModel
    // uses for that column's header; toPathString at index 8 has no entry.
    nameMap = new IntHashMap();
    nameMap.put(0, "alarmClass.name");
    nameMap.put(1, "alarmClass.totalAlarmCount");
    nameMap.put(2, "alarmClass.openAlarmCount");
    nameMap.put(3, "alarmClass.inAlarmCount");
    nameMap.put(4, "alarmClass.unackedAlarmCount");
    nameMap.put(5, "alarmClass.timeOfLastAlarm");
    nameMap.put(6, "alarmClass.ackRequired");
    nameMap.put(7, "alarmClass.priority");
  }
  
////////////////////////////////////////////////////////////////
// Life-cycle
////////////////////////////////////////////////////////////////
  
  protected void doLoadValue(BObject value, Context context) throws Exception
  {
    // The table is rebuilt from a fresh query each time a value is loaded, and listeners are then
    // told the whole table changed.
    updateTable();
    table.fireTableModified(null);
  }
  
////////////////////////////////////////////////////////////////
// Table Handling
////////////////////////////////////////////////////////////////

  private void updateTable()
  {
    BOrd authority = ((BWbShell)getShell()).getActiveOrd();
    // The query is resolved relative to the shell's active ord, so it runs against the station the
    // workbench is currently viewing.
    BOrd bqlOrd = BOrd.make(authority, query()).normalize();
    // Tables.slurp gives a random-access table, which the controller and Goto commands need so
    // they can fetch rows by index.
    itable = Tables.slurp((BITable<?>)bqlOrd.resolve().get());
    
    boolean prevSorted = false;
    int sortCol = -1;
    boolean sortAsc = true;
    // If the current model came from an earlier load, its sort column and direction are kept so
    // that a reload does not drop the user's sort.
    if (table.getModel() instanceof AlarmClassSummaryTableModel)
    {
      prevSorted = true;
      sortCol = ((AlarmClassSummaryTableModel)table.getModel()).sortCol;
      sortAsc = ((AlarmClassSummaryTableModel)table.getModel()).sortAsc;
    }
    
    collectionModel  = new CollectionTableModel((BITable<?>)itable, (Context)getCurrentContext());
    
    ColumnNameTableModel renameModel = new ColumnNameTableModel(collectionModel, nameMap, lex);

    AlarmClassSummaryTableModel hideModel = new AlarmClassSummaryTableModel(renameModel, DISPLAY);
    // Root columns 1 (totalAlarmCount) and 6 (ackRequired) are marked not showable; DISPLAY lists
    // which columns start visible.
    hideModel.setColumnShowable(1, false);
    hideModel.setColumnShowable(6, false);
    // sortCol stays -1 until the user sorts, so a reload only sorts again if there was an actual
    // earlier sort.
    if (prevSorted  && sortCol != -1)
      hideModel.sortByColumn(sortCol, sortAsc);

    table.setModel(hideModel);
    table.relayout();
  }
  
  /**
   * Builds, for example, "station:|slot:/|bql:select displayName, totalAlarmCount, …, toPathString
   * from alarm:AlarmClass", with the columns comma-separated in ATTRS order.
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
    s.append(" from alarm:AlarmClass");
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////
  
  public void doUpdateCommands()
  {
    // Do Nothing
  }
  
////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////
  
  private class Controller extends TableController
  {
    protected void cellDoubleClicked(BMouseEvent event, int row, int column)
    {
      // With 3 alarm classes the model reports 5 rows, so rows 3 and 4 (the blank row and the
      // totals row) are ignored here.
      if (row >= getTable().getModel().getRowCount() - 2) return;
      ColumnList columns = itable.getColumns();
      BOrd targetOrd = null;

      // toPathString is the last query column; "slot:" plus that path, resolved against the active
      // ord, gives the alarm class's location.
      String path = itable.get(row).cell(columns.get("toPathString")).toString();
      BOrd authority = ((BWbShell)getShell()).getActiveOrd();
      targetOrd = BOrd.make(authority, "slot:" + path).normalize();

      if (targetOrd != null)
        ((BWbShell)getShell()).hyperlink(targetOrd);
    }
    
    /**
     * Opens a menu at the mouse position holding a single command that navigates to the clicked
     * alarm class; the blank and totals rows get no menu.
     */
    protected void cellPopup(BMouseEvent event, int row, int column)
    {
      if (row >= getTable().getModel().getRowCount() - 2) return;
      ColumnList columns = itable.getColumns();
      
      // get correct targetOrd
      String path = itable.get(row).cell(columns.get("toPathString")).toString();
      BOrd authority = ((BWbShell)getShell()).getActiveOrd();
      BOrd targetOrd = BOrd.make(authority, "slot:" + path).normalize();
      BComponent target = (BComponent)targetOrd.get();

      BMenu menu = new BMenu();

      menu.add(null, new GotoPoint(row, itable));
      menu.open(getTable(), event.getX(), event.getY());
    }
  }
  
////////////////////////////////////////////////////////////////
// Goto Commands
////////////////////////////////////////////////////////////////

  public abstract class Goto extends Command
  {
    int row;
    BITable<? extends BIObject> itable;
    public Goto(String key, int row, BITable<? extends BIObject> itable)
    {
      super(BAlarmClassSummary.this, Sys.getModuleForClass(BAlarmClassSummary.class), key);
      this.row = row;
      this.itable = itable;
    }

    public abstract BOrd getTargetOrd();

    /**
     * Resolves the subclass's slot ord against the shell's active ord and hyperlinks to it; a null
     * target does nothing.
     */
    public CommandArtifact doInvoke()
    {
      BOrd targetOrd = getTargetOrd();
      if (targetOrd == null) return null;

      BOrd authority = ((BWbShell)BAlarmClassSummary.this.getShell()).getActiveOrd();
      BOrd hyperlinkOrd = BOrd.make(authority, targetOrd).normalize();
      ((BWbShell)getShell()).hyperlink(hyperlinkOrd);
      return null;
    }
  }

  public class GotoPoint extends Goto
  {
    public GotoPoint(int row, BITable<? extends BIObject> itable)
    {
      super("alarmClass.goto.alarmClass", row, itable);
    }

    public BOrd getTargetOrd()
    {
      // Reads the row from the view's current itable instead of from the table passed to the
      // constructor.
      return BOrd.make("slot:" + BAlarmClassSummary.this.itable.get(row)
        .cell(BAlarmClassSummary.this.itable.getColumns().get("toPathString")).toString());
    }
  }

////////////////////////////////////////////////////////////////
// Inner Classes
////////////////////////////////////////////////////////////////
  
  public class AlarmClassSummaryTableModel
      extends DynamicTableModel 
  {
    public AlarmClassSummaryTableModel(TableModel root, int[] showColumns)
    {
      super(root, showColumns);
    }
    
    public AlarmClassSummaryTableModel(TableModel root) { super(root); }

    public int sortCol = -1;
    public boolean sortAsc = true;

    public void sortByColumn(int col, boolean ascending)
    {
      sortCol = col;
      sortAsc = ascending;
      super.sortByColumn(col, ascending);
      // The controller and Goto commands read rows by view index, so itable follows the sort.
      itable = collectionModel.getBITable();
    }

    /**
     * Data rows come from the wrapped model, the first extra row is blank, and the second holds
     * the totals.
     */
    public Object getValueAt(int row, int col)
    {
      if (row < super.getRowCount()) return super.getValueAt(row, col);
      if (row == super.getRowCount()) return "";
      
      // The switch tests the root column index, so the totals land under the right count columns
      // even when columns are hidden.
      switch(toRootColumnIndex(col))
      {
        case 0: return lex.getText("alarmClass.total");
        case 1:
        case 2:
        case 3:
        case 4: 
          int total = 0;
          for (int i=0; i<super.getRowCount(); i++)
          {
            // Sums the shown cells of this column across data rows, parsing each as an int; for
            // counts 2, 0 and 5 the total is "7".
            total += Integer.parseInt((String)getValueAt(i, col));
          }
          return total+"";
        default: return "";
      }
    }
    
    public int getRowCount()
    {
      // Two rows are added after the data: the blank separator and the totals row.
      return super.getRowCount()+2;
    }
  }

  private class CellRenderer
    extends TableCellRenderer
  {
    public BBrush getBackground(Cell cell)
    {
      // Only the blank separator row, second from the end, gets the theme's grid brush, which
      // visually separates the data from the totals.
      if (cell.row == getTable().getModel().getRowCount()-2)
        return Theme.table().getGridBrush();
      return null;
    }

  }
  
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private final static String[] ATTRS = 
    { "displayName", "totalAlarmCount", "openAlarmCount", "inAlarmCount", "unackedAlarmCount", 
      "timeOfLastAlarm", "ackRequired", "priority", "toPathString" };
  private final static int[] DISPLAY = { 0, 1, 2, 3, 4, 5 };

  private static Lexicon lex = Lexicon.make("alarm");
 
  private BTable table = new BTable();
  private BIRandomAccessTable<? extends BIObject> itable;
  private CollectionTableModel collectionModel;

  private ToggleCommand enableToOffnormal;
  private ToggleCommand enableToFault;
  private Command editAlarmClass;

  private IntHashMap nameMap;


}
