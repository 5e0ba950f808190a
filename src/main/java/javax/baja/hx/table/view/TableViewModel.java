package javax.baja.hx.table.view;

import java.util.ArrayList;

import javax.baja.hx.Command;
import javax.baja.hx.HxOp;
import javax.baja.hx.table.TableModel;
import javax.baja.naming.BOrd;

/**
 * TableViewModel extends TableModel to associate zero or more
 * commands with the table.
 */
public abstract class TableViewModel
  extends TableModel
{
////////////////////////////////////////////////////////////////
// Title
////////////////////////////////////////////////////////////////

  /**
   * Get the table title.  This defaults to "Table".
   */
  public String getTableTitle(HxOp op)
  {
    return "Table";
  }

  /**
   * Get the row type description. This defaults to "objects".
   */
  public String getRowType(HxOp op)
  {
    return "objects";
  }

////////////////////////////////////////////////////////////////
// RowObject
////////////////////////////////////////////////////////////////

  /**
   * Get the object for the specified row.
   */
  public abstract Object getRowObject(int group, int row, HxOp op);

  /**
   * Default implementation uses the row index as the id.
   */
  public String toRowId(int group, int row, HxOp op)
  {
    return Integer.toString(row);
  }

  /**
   * Default implementation parses the row index and delegates to
   * {@link #getRowObject(int,int,HxOp) }.
   */
  public Object fromRowId(String id, HxOp op)
  {
    return getRowObject(1, Integer.parseInt(id), op);
  }

  /**
   * Default implementation returns BOrd.NULL.
   */
  public BOrd getOrd(int group, int row, int col, HxOp op)
  {
    return BOrd.NULL;
  }

////////////////////////////////////////////////////////////////
// Command
////////////////////////////////////////////////////////////////

  /**
   * Get the set of commands for the view.
   */
  public Command[] makeCommands(HxOp op)
  {
    return new Command[0];
  }

////////////////////////////////////////////////////////////////
// Selection
////////////////////////////////////////////////////////////////

  /**
   * Get the row ids which have been selected.  This is
   * implemented by parsing the form keys and keeping those
   * which start with "_r".  The corresponding values are
   * the row ids.
   */
  public String[] getSelectedRowIds(HxOp op)
  {
    String[] keys = op.getFormKeys();
    ArrayList<String> rows = new ArrayList<String>();
    for (int i=0; i<keys.length; ++i)
      if (keys[i].startsWith("_r"))
        rows.add(op.getFormValue(keys[i]));
    return rows.toArray(new String[rows.size()]);
  }
}
