package javax.baja.workbench.mgr;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.table.TableController;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.workbench.component.table.BComponentTable;
import javax.baja.workbench.component.table.ComponentTableModel;

/**
 * BMgrTable is the database table of a manager: one row per component
 * of the model; gestures go to the manager's controller.
 */
public class BMgrTable
  extends BComponentTable
{
  public BMgrTable() {}

  public BMgrTable(MgrModel model)
  {
    super(model.new Rows(), new Controller());
    this.model = model;
  }

  public MgrModel getMgrModel() { return model; }

  /** The manager the table belongs to. */
  public BAbstractManager getManager() { return model.getManager(); }

  /** The manager column shown in the table's column of the index. */
  public MgrColumn columnIndexToMgrColumn(int col) { return model.getColumns()[col]; }

  /** True when the component is of one of the model's row types. */
  protected boolean include(javax.baja.sys.BComponent c) { return model.accept(c); }

  /** A change of a shown component: the rows are loaded again. */
  public void handleComponentEvent(javax.baja.sys.BComponentEvent event) { reload(); }

  /** A change of the selected rows: the manager's commands follow it. */
  public void selectionModified()
  {
    super.selectionModified();
    MgrController c = model == null ? null : model.getManager().controller;
    if (c != null) c.dbSelectionChanged();
  }

  /** Drop handling without the manager's own gestures. */
  public CommandArtifact superDrop(TransferContext cx) { return null; }

  static class Controller extends TableController
  {
    protected void cellDoubleClicked(javax.baja.ui.event.BMouseEvent e, int row, int col)
    {
      BMgrTable t = (BMgrTable)getTable();
      t.model.getManager().getController().cellDoubleClicked(t, e, row, col);
    }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMgrTable.class);

  MgrModel model;
}
