package javax.baja.workbench.mgr;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.BWbPlugin;

/**
 * BMgrEditDialog is the content of the manager's edit dialog: one
 * line per editable column with the editor of the rows' cells.  An
 * editor the user changes is saved into the cells of all the rows.
 */
public class BMgrEditDialog
  extends BWbPlugin
{
  public BMgrEditDialog() { edit = null; }

  /** The manager the rows are edited for, or null. */
  public BAbstractManager getManager() { return edit == null ? null : edit.getManager(); }

  public BMgrEditDialog(MgrEdit edit)
  {
    this.edit = edit;
    MgrColumn[] cols = edit.getColumns();
    MgrEditRow[] rows = edit.getRows();
    editors = new BWbEditor[cols.length];
    BGridPane grid = new BGridPane(2);
    for (int i = 0; i < cols.length; ++i)
    {
      if (!cols[i].isEditable()) continue;
      if (rows.length > 1 && !cols[i].isBatchable()) continue;
      BWbEditor ed;
      try { ed = cols[i].toEditor(rows, i, null); }
      catch (Exception e) { throw new IllegalStateException("Cannot edit " + cols[i].getDisplayName(), e); }
      if (ed == null) continue;
      editors[i] = ed;
      grid.add(null, new BLabel(cols[i].getDisplayName()));
      grid.add("col" + i, ed);
    }
    add("rows", new BLabel(rows.length + " row(s)"));
    add("grid", grid);
  }

  public BMgrEditDialog(MgrEdit edit, boolean selectAll)
  {
    this(edit);
    edit.setSelectAll(selectAll);
  }

  /** Shows the dialog (OK or Cancel); accepted, the editors are saved into the rows. */
  public void open()
    throws Exception
  {
    result = javax.baja.ui.BDialog.open(edit.getManager(), edit.getTitle(), this, javax.baja.ui.BDialog.OK_CANCEL) == javax.baja.ui.BDialog.OK ? 1 : 0;
    if (result == 1) save();
  }

  /** 1 when the dialog was accepted, else 0. */
  public int getResult() { return result; }

  /** Layout hints of the dialog window (none needed here). */
  public void setScreenSizeToPreferredSize() {}
  public void setBoundsCenteredOnOwner() {}

  private int result;

  /** The editor of a column, or null. */
  public BWbEditor getEditor(int col) { return editors[col]; }

  /** Save the modified editors into the rows. */
  void save()
    throws Exception
  {
    MgrColumn[] cols = edit.getColumns();
    MgrEditRow[] rows = edit.getRows();
    for (int i = 0; i < cols.length; ++i)
      if (editors[i] != null && (editors[i].isModified() || rows.length == 1))
        cols[i].fromEditor(rows, i, editors[i]);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMgrEditDialog.class);

  final MgrEdit edit;
  BWbEditor[] editors;
}
