package javax.baja.workbench.mgr;

import java.util.ArrayList;
import java.util.List;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.ui.BDialog;
import javax.baja.ui.CommandArtifact;

/**
 * MgrEdit edits a batch of rows, new components or existing ones, in
 * the manager's edit dialog: the editable columns are shown for the
 * rows; on OK each cell is saved to its row's target and new targets
 * are added to the manager's container.  The quick context skips the
 * dialog.  The artifact returned undoes the additions.
 */
public class MgrEdit
{
  public MgrEdit(BAbstractManager manager, String title)
  {
    this.manager = manager;
    this.title = title;
  }

  public BAbstractManager getManager() { return manager; }
  public String getTitle() { return title; }

  /** The component new rows are added to: the manager's target. */
  public javax.baja.sys.BComponent getAddContainer() { return manager.getTarget(); }

  public MgrColumn[] getColumns()
  {
    if (columns == null) columns = makeColumns();
    return columns;
  }

  /** The columns edited: the model's, unless a subclass edits others. */
  protected MgrColumn[] makeColumns() { return manager.getModel().getColumns(); }

  private MgrColumn[] columns;

  int indexOf(MgrColumn col)
  {
    MgrColumn[] cols = getColumns();
    for (int i = 0; i < cols.length; ++i) if (cols[i] == col) return i;
    return -1;
  }

  int indexOf(Class<?> cls)
  {
    MgrColumn[] cols = getColumns();
    for (int i = 0; i < cols.length; ++i) if (cls.isInstance(cols[i])) return i;
    return -1;
  }

////////////////////////////////////////////////////////////////
// Rows
////////////////////////////////////////////////////////////////

  protected MgrEditRow makeRow(BComponent target, Object discovery, MgrTypeInfo[] types)
    throws Exception
  {
    return new MgrEditRow(this, target, discovery, types);
  }

  public MgrEditRow addRow(MgrEditRow row)
  {
    if (row.edit == null) row.attach(this);
    rows.add(row);
    return row;
  }

  /** Add an existing component to edit. */
  public MgrEditRow addRow(BComponent existing)
  {
    try { return addRow(makeRow(existing, null, null)); }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new javax.baja.sys.BajaRuntimeException(e); }
  }

  /** Add a new row for a discovery object, of the first of its types. */
  public MgrEditRow addRow(Object discovery, MgrTypeInfo[] types)
    throws Exception
  {
    return addRow(makeRow(manager.getModel().newInstance(types[0]), discovery, types));
  }

  /** The name, made unique against the target's slots and the names of the other rows. */
  public String getUniqueName(MgrEditRow row, String name)
  {
    BComponent container = manager.getModel().getTarget();
    String base = javax.baja.naming.SlotPath.escape(name);
    String n = base;
    for (int i = 1; taken(container, row, n); ++i) n = base + i;
    return n;
  }

  private boolean taken(BComponent container, MgrEditRow row, String name)
  {
    if (container != null && container.getSlot(name) != null && (row == null || row.getTarget() != container.get(name))) return true;
    for (MgrEditRow r : rows) if (r != row && name.equals(r.getName())) return true;
    return false;
  }

  public int getRowCount() { return rows.size(); }
  public MgrEditRow getRow(int i) { return rows.get(i); }
  public MgrEditRow[] getRows() { return rows.toArray(new MgrEditRow[0]); }

  public void setSelectAll(boolean selectAll) { this.selectAll = selectAll; }
  public boolean isSelectAll() { return selectAll; }
  public boolean getSelectAll() { return selectAll; }

  /** Gives each new row a name no other row or child of the container has. */
  public void checkTargetNames()
  {
    BComponent container = manager.getModel().getTarget();
    java.util.Set<String> used = new java.util.HashSet<>();
    for (MgrEditRow row : rows)
    {
      if (!row.isNew) continue;
      String name = row.getName();
      String n = name;
      for (int i = 1; used.contains(n) || (container != null && container.getSlot(n) != null); i++) n = name + i;
      row.setName(n);
      used.add(n);
    }
  }

  /** Opens the edit dialog; true when it was accepted (its editors saved into the rows). */
  public boolean prompt()
    throws Exception
  {
    if (rows.isEmpty()) return false;
    BMgrEditDialog dialog = new BMgrEditDialog(this, selectAll);
    dialog.open();
    return dialog.getResult() == 1;
  }

  /** Save the rows (no context). */
  public CommandArtifact commit()
    throws Exception
  {
    return commit(null);
  }

////////////////////////////////////////////////////////////////
// Invoke
////////////////////////////////////////////////////////////////

  /**
   * Open the edit dialog (unless the context is the quick context)
   * and commit the rows if it is accepted.
   */
  public CommandArtifact invoke(Context cx)
    throws Exception
  {
    if (rows.isEmpty()) return null;
    if (cx != MgrController.quickContext)
    {
      BMgrEditDialog dialog = new BMgrEditDialog(this);
      if (BDialog.open(manager, title, dialog, BDialog.OK_CANCEL) != BDialog.OK) return null;
      dialog.save();
    }
    return commit(cx);
  }

  /** Save every row's cells to its target and add the new targets. */
  public CommandArtifact commit(Context cx)
    throws Exception
  {
    MgrColumn[] cols = getColumns();
    BComponent container = manager.getModel().getTarget();
    List<Property> added = new ArrayList<>();
    for (MgrEditRow row : rows)
    {
      for (int i = 0; i < cols.length; ++i)
      {
        if (!cols[i].isEditable() || cols[i] instanceof MgrColumn.Name) continue;
        BValue v = row.cells[i];
        if (v != null) cols[i].save(row, v, cx);
      }
      int nameCol = indexOf(MgrColumn.Name.class);
      if (nameCol >= 0 && row.cells[nameCol] != null) cols[nameCol].save(row, row.cells[nameCol], cx);

      if (row.isNew)
      {
        String name = uniqueName(container, row.getName());
        added.add(container.add(name, row.target, 0, null, cx));
      }
      else if (row.name != null && !row.name.equals(row.target.getName()))
      {
        row.target.getParent().asComponent().rename(row.target.getPropertyInParent(), row.name, cx);
      }
    }
    manager.getModel().updateTable();
    if (added.isEmpty()) return null;
    return new AddArtifact(container, added);
  }

  static String uniqueName(BComponent container, String name)
  {
    if (name == null || name.isEmpty()) name = "component";
    // the name column keeps the row's name escaped already
    if (!SlotPath.isValidName(name)) name = SlotPath.escape(name);
    if (container.getSlot(name) == null) return name;
    for (int i = 1; ; ++i)
      if (container.getSlot(name + i) == null) return name + i;
  }

  class AddArtifact implements CommandArtifact
  {
    AddArtifact(BComponent container, List<Property> props)
    {
      this.container = container;
      for (Property p : props) { names.add(p.getName()); values.add(container.get(p)); }
    }

    public void undo() throws Exception
    {
      for (String n : names) container.remove(n);
      manager.getModel().updateTable();
    }

    public void redo() throws Exception
    {
      for (int i = 0; i < names.size(); ++i) container.add(names.get(i), values.get(i));
      manager.getModel().updateTable();
    }

    final BComponent container;
    final List<String> names = new ArrayList<>();
    final List<BValue> values = new ArrayList<>();
  }

  final BAbstractManager manager;
  final String title;
  final List<MgrEditRow> rows = new ArrayList<>();
  boolean selectAll;
}
