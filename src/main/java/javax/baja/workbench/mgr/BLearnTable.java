package javax.baja.workbench.mgr;

import java.util.ArrayList;
import java.util.List;

import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;

/**
 * BLearnTable shows the discovered objects of a manager, each root
 * followed by its descendants.
 */
public class BLearnTable
  extends BTable
{
  public BLearnTable() {}

  public BLearnTable(MgrLearn learn)
  {
    super(new Model(learn), new Controller());
    this.learn = learn;
  }

  public Object getObjectAt(int row) { return ((Model)getModel()).rows().get(row); }

  public Object getSelectedObject()
  {
    Object[] sel = getSelectedObjects();
    return sel.length == 0 ? null : sel[0];
  }

  static class Model extends TableModel
  {
    Model(MgrLearn learn) { this.learn = learn; }

    List<Object> rows()
    {
      List<Object> r = new ArrayList<>();
      for (Object root : learn.getRoots()) add(r, root);
      return r;
    }

    void add(List<Object> r, Object o)
    {
      r.add(o);
      if (learn.hasChildren(o)) for (Object kid : learn.getChildren(o)) add(r, kid);
    }

    public int getRowCount() { return rows().size(); }
    public int getColumnCount() { return learn.getColumns().length; }
    public String getColumnName(int col) { return learn.getColumns()[col].getDisplayName(); }
    public Object getValueAt(int row, int col)
    {
      MgrColumn c = learn.getColumns()[col];
      Object o = rows().get(row);
      return c.toDisplayString(o, c.get(o), null);
    }
    public Object getSubject(int row) { return rows().get(row); }
    public BImage getRowIcon(int row) { return learn.getIcon(rows().get(row)); }

    final MgrLearn learn;
  }

  static class Controller extends TableController
  {
    protected void cellDoubleClicked(javax.baja.ui.event.BMouseEvent e, int row, int col)
    {
      BLearnTable t = (BLearnTable)getTable();
      t.learn.getManager().getController().cellDoubleClicked(t, e, row, col);
    }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLearnTable.class);

  MgrLearn learn;
}
