/*
 * Shows the children of a module space as a sortable one-column table of module names. doLoadValue
 * wraps each nav child in a Row and builds a BTable whose inner Model and Controller both read the
 * shared rows array. The table is then placed in a titled pane. Sorting reorders that array in
 * place, double-clicking a row hyperlinks the shell to that module's nav ord, and saving is not
 * supported.
 */
package com.tridium.workbench.util;

import com.tridium.sys.module.BModuleNavNode;

import javax.baja.gx.BImage;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BModuleSpace;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.util.BTitlePane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.view.BIExportableTableView;
import javax.baja.workbench.view.BWbView;

public class BModuleSpaceView
  extends BWbView
  implements BIExportableTableView
{ 

////////////////////////////////////////////////////////////////
// BIExportableTableView
////////////////////////////////////////////////////////////////

  public BTable getExportTable() { return table; }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModuleSpaceView.class);

////////////////////////////////////////////////////////////////
// Load/save
////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    // The value must be a BModuleSpace, and each nav child is cast to BModuleNavNode below, so any
    // other type fails the load with a ClassCastException.
    BModuleSpace space = (BModuleSpace)value;
    BINavNode[] kids = space.getNavChildren();
    // rows is replaced before the table is built; Model and Controller read the field at call
    // time, so both see this new array.
    rows = new Row[kids.length];
    for (int i=0; i<kids.length; ++i) { rows[i] = new Row((BModuleNavNode)kids[i]); }
    
    // DEFAULT_COLS holds only COL_NAME, so the table shows the name column alone.
    table = new BTable(new DynamicTableModel(new Model(), DEFAULT_COLS), new Controller());
    setContent(BTitlePane.makePane(lex.getText("modules"), table));
  }

  /**
   * The view is read-only; any save attempt throws IllegalStateException.
   */
  protected BObject doSaveValue(BObject value, Context cx) { throw new IllegalStateException(); }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  class Controller
    extends TableController
  {
    public void cellDoubleClicked(BMouseEvent event, int row, int col)
    {
      // The row index selects the Row whose node ord is opened in the shell, and the mouse event
      // is passed along with it.
      getWbShell().hyperlink(new HyperlinkInfo(rows[row].node.getNavOrd(), event));
    }
  }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  class Model
    extends TableModel
  {
    public int getRowCount() { return rows.length; }

    public int getColumnCount() { return 1; }

    public String getColumnName(int col)
    {
      // Only column 0 has a header from the lexicon; any other index gets "?".
      switch (col)
      {
        case COL_NAME: return LEX_NAME;
        default: return "?";
      }
    }

    public Object getSubject(int row) { return rows[row]; }

    public Object getValueAt(int row, int col) { return rows[row].getValueAt(col); }
    
    public boolean isColumnSortable(int col) { return true; }

    public void sortByColumn(int col, boolean ascending)
    {
      // keys are filled index-for-index with rows, so SortUtil can order rows by the matching key.
      Object[] keys = new Object[rows.length];
      for (int i=0; i<keys.length; ++i) keys[i] = rows[i].getSortKey(col);
      SortUtil.sort(keys, rows, ascending);
    }
    
    public BImage getRowIcon(int row)
    {
      return BImage.make(rows[row].node.getIcon());
    }
  }
  
////////////////////////////////////////////////////////////////
// Row
////////////////////////////////////////////////////////////////

  /**
   * Row data corresponding to one module. 
   */
  static class Row
  {
    Row(BModuleNavNode node)
    {
      this.node = node;
    }
    
    public Object getValueAt(int col)
    {
      switch(col)
      {
        case COL_NAME: return node.getModuleName();
        default: return "?";
      }
    }
    
    /**
     * The sort key is the shown value, so the name column sorts by module name text.
     */
    public Object getSortKey(int col) { return getValueAt(col); }

    BModuleNavNode node;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  static final int COL_NAME = 0;
  
  static final int[] DEFAULT_COLS =
    {
      COL_NAME
    };
    
  static final UiLexicon lex = UiLexicon.bajaui();
  
  static final String LEX_NAME        = lex.getText("module.name");
  static final String LEX_BAJA_VERSION = lex.getText("module.bajaVersion");
  static final String LEX_VENDOR      = lex.getText("module.vendor");
  static final String LEX_VERSION     = lex.getText("module.version");
  static final String LEX_BUILD_TIME  = lex.getText("module.buildTime");
  static final String LEX_DESCRIPTION = lex.getText("module.description");
  static final String LEX_NO_DEPENDS  = lex.getText("module.noDepends");

  /**
   * rows starts empty, so the model reports zero rows until doLoadValue runs.
   */
  Row[] rows = new Row[0];
  BTable table;

}
