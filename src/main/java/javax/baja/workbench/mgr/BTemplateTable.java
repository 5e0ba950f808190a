/*
 * Shows a manager's templates as a flat table. The Model reads row count, columns and cells from
 * the MgrTemplate on every call, with no caching, so the table follows the template's current
 * arrays; the Controller sends double clicks through the table's template field to the manager's
 * controller.
 */
package javax.baja.workbench.mgr;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;

/**
 * BTemplateTable shows the templates of a manager.
 */
public class BTemplateTable
  extends BTable
{
  public BTemplateTable() {}

  public BTemplateTable(MgrTemplate template)
  {
    super(new Model(template), new Controller());
    this.template = template;
  }

  public Object getSelectedObject()
  {
    Object[] sel = getSelectedObjects();
    return sel.length == 0 ? null : sel[0];
  }

  static class Model extends TableModel
  {
    Model(MgrTemplate t) { this.t = t; }
    public int getRowCount() { return t.getTemplates().length; }
    public int getColumnCount() { return t.getColumns().length; }
    public String getColumnName(int col) { return t.getColumns()[col].getDisplayName(); }
    public Object getValueAt(int row, int col)
    {
      MgrColumn c = t.getColumns()[col];
      // The templates array is fetched again for each cell, so row must be below its current
      // length; the text is the column's value formatted with no context.
      Object o = t.getTemplates()[row];
      return c.toDisplayString(o, c.get(o), null);
    }
    public Object getSubject(int row) { return t.getTemplates()[row]; }
    final MgrTemplate t;
  }

  static class Controller extends TableController
  {
    protected void cellDoubleClicked(javax.baja.ui.event.BMouseEvent e, int row, int col)
    {
      BTemplateTable tt = (BTemplateTable)getTable();
      tt.template.getManager().getController().cellDoubleClicked(tt, e, row, col);
    }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTemplateTable.class);

  MgrTemplate template;
}
