package javax.baja.workbench.bql.table;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.BTable;

/**
 * BBqlTable shows the result of a BQL query; the objects of the selected rows are those their
 * nav ords resolve to (BqlTableSubject).
 */
public class BBqlTable
  extends BTable
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBqlTable.class);

  public BBqlTable() {}

  public BBqlTable(BqlTableModel model)
  {
    super(model);
  }

  public BqlTableModel getBqlModel() { return (BqlTableModel)getModel(); }

  /** The subject of the selected rows. */
  public BqlTableSubject getSubject()
  {
    return new BqlTableSubject(this, getSelection().getRows());
  }

  /** The objects of the selected rows: resolved from the nav column, else the rows' own. */
  public Object[] getSelectedObjects()
  {
    Object[] resolved = getBqlModel().getNavColumn() == null ? null : getSubject().get();
    return resolved != null ? resolved : super.getSelectedObjects();
  }
}
