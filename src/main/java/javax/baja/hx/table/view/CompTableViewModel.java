package javax.baja.hx.table.view;

import java.util.ArrayList;

import javax.baja.hx.HxOp;
import javax.baja.security.PermissionException;
import javax.baja.sys.BComponent;
import javax.baja.sys.Type;

/**
 * CompTableViewModel implements a {@link javax.baja.hx.table.TableModel}
 * of components whose columns are {@link CompTableViewCol}s.
 */
public class CompTableViewModel
  extends TableViewModel
{

////////////////////////////////////////////////////////////////
// Constructor/API
////////////////////////////////////////////////////////////////

  public CompTableViewModel(HxOp op)
    throws Exception
  {
    this.cols = makeColumns(op);
    this.rows = makeRows(op);

    ArrayList<javax.baja.hx.table.view.CompTableViewCol> list = new ArrayList<CompTableViewCol>();

    for (int i=0; i<cols.length; ++i)
    {
      CompTableViewCol col = cols[i];
      if (!col.isUnseen()) list.add(col);
    }
    visible = list.toArray(new CompTableViewCol[list.size()]);


    list.clear();
    for (int i=0; i<cols.length; ++i)
    {
      CompTableViewCol col = cols[i];
      if (col.isEditable()) list.add(col);
    }
    editable = list.toArray(new CompTableViewCol[list.size()]);
  }

  public Type[] getNewTypes()
  {
    return null; // no new types by default
  }

  /**
   * Return the component types to include in the table.
   */
  public Type[] getIncludeTypes()
  {
    return new Type[] { BComponent.TYPE };
  }

  /**
   * Further filter the components that match the include types.
   * Defaults to true, but can be overridden to do further
   * checking on the component.
   */
  public boolean accept(BComponent c)
  {
    return true;
  }

  /**
   * Use this factory method type to create a new instance of
   * the given type.  This routine is called by the new command.
   */
  public BComponent newInstance(Type type)
    throws Exception
  {
    return (BComponent) type.getInstance();
  }

////////////////////////////////////////////////////////////////
// Columns
////////////////////////////////////////////////////////////////

  public CompTableViewCol[] getEditableColumns() { return editable; }

  /**
   * Make the columns for the view.  The default implementation
   * creates the name and type columns.
   */
  public CompTableViewCol[] makeColumns(HxOp op)
  {
    return new CompTableViewCol[]
    {
      new CompTableViewCol.Name(),
      new CompTableViewCol.Type()
    };
  }

////////////////////////////////////////////////////////////////
// Rows
////////////////////////////////////////////////////////////////

  /**
   * Make the rows for the view.  The default implementation
   * uses the child components which match one of the include
   * types and have read permission.
   */
  public BComponent[] makeRows(HxOp op)
    throws Exception
  {
    BComponent[] kids = op.get().asComponent().getChildComponents();
    Type[] types = getIncludeTypes();
    ArrayList<BComponent> list = new ArrayList<BComponent>();
    for (int i=0; i<kids.length; ++i)
    {
      BComponent c = kids[i];
      for (int j=0; j<types.length; ++j)
      {
        if (c.getType().is(types[j]) && accept(c))
        {
          try
          {
            op.getUser().checkRead( (BComponent) op.get(), c.getPropertyInParent() );
            list.add(kids[i]);
          }
          catch(PermissionException e) {}
          break;
        }
      }
    }
    return list.toArray(new BComponent[list.size()]);
  }

////////////////////////////////////////////////////////////////
// TableModel
////////////////////////////////////////////////////////////////

  public int getColumnCount() { return visible.length; }

  public String getColumnName(int col, HxOp op) { return visible[col].getDisplayName(op); }

  public int getRowCount(int group) { return rows.length; }

  public Object getValueAt(int group, int row, int col, HxOp op)
  {
    BComponent r = rows[row];
    Object value = visible[col].get(r);
    return visible[col].toDisplayString(r, value, op);
  }

  public Object getRowObject(int group, int row, HxOp op)
  {
    return rows[row];
  }



////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  protected BComponent[] rows;            // rows to display
  protected CompTableViewCol[]     cols;             // all columns
  protected CompTableViewCol[]     editable;         // only editable cols
  protected CompTableViewCol[]     visible;          // only visible columns
}
