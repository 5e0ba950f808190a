package javax.baja.hx.table;

import javax.baja.gx.BImage;
import javax.baja.hx.HxOp;
import javax.baja.ui.enums.BHalign;

/**
 * TableModel supplies the columns, groups, rows and cell
 * values rendered by a Table.
 */
public abstract class TableModel
{                 
////////////////////////////////////////////////////////////////
// Columns
////////////////////////////////////////////////////////////////

  /**
   * Get the number of columns in the table.
   */
  public abstract int getColumnCount();
  
  /**
   * Get the name of a column.
   */
  public abstract String getColumnName(int col, HxOp op);
  
  /**
   * Get the alignment of the data presentation in the column.
   */
  public BHalign getColumnAlignment(int col) { return BHalign.left; }

////////////////////////////////////////////////////////////////
// Groups
////////////////////////////////////////////////////////////////

  /**
   * Is the group header visible (defaults to false).
   */
  public boolean getGroupHeaderVisible() { return false; }
  
  /**
   * Number of groups in the table (defaults to 1).
   */
  public int getGroupCount() { return 1; }
  
  /**
   * Name of a group based on 0 based index
   * (defaults to empty string).
   */
  public String getGroupName(int group, HxOp op) { return ""; }
  
////////////////////////////////////////////////////////////////
// Rows
////////////////////////////////////////////////////////////////
  
  /**
   * Sum of row counts for each group.
   */
  public int getRowCount() 
  {
    int rowCount = 0;
    // getGroupCount() is called on each pass, so it is expected to stay stable while counting.
    for(int i=0; i<getGroupCount(); ++i)
      rowCount += getRowCount(i);
    return rowCount;
  }
  
  /**
   * Number of rows for the specified group.
   */
  public abstract int getRowCount(int group);
  
  /**
   * Get the icon to use for a row.
   */
  public BImage getRowIcon(int group, int row) { return null; }

////////////////////////////////////////////////////////////////
// Cells
////////////////////////////////////////////////////////////////

  /**
   * Get the data object for a cell based on the
   * group, row, and colId.
   */
  public abstract Object getValueAt(int group, int row, int col, HxOp op);
  
}
