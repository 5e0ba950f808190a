package javax.baja.workbench.mgr;

import javax.baja.gx.BImage;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;

/**
 * MgrEditRow is one row of an MgrEdit: the target component (an
 * existing one, or a new instance not yet added), its name, the
 * discovery object it came from, and the edited value of each column.
 */
public class MgrEditRow
{
  MgrEditRow(MgrEdit edit, BComponent target, Object discovery, MgrTypeInfo[] types)
  {
    this.edit = edit;
    this.target = target;
    this.discovery = discovery;
    this.types = types;
    this.isNew = target.getParent() == null;
    this.name = isNew ? target.getType().getTypeName() : target.getName();
    if (edit != null) attach(edit);
  }

  /** A row not yet in an edit; its cells are loaded when it is added to one. */
  public MgrEditRow(BComponent target, Object discovery, MgrTypeInfo[] types)
  {
    this(null, target, discovery, types);
  }

  void attach(MgrEdit edit)
  {
    this.edit = edit;
    MgrColumn[] cols = edit.getColumns();
    this.cells = new BValue[cols.length];
    for (int i = 0; i < cols.length; ++i)
      cells[i] = cols[i].load(this);
  }

  public MgrEdit getEdit() { return edit; }
  public BAbstractManager getManager() { return edit.getManager(); }
  public BComponent getTarget() { return target; }
  public Object getDiscovery() { return discovery; }
  public MgrTypeInfo[] getTypes() { return types; }
  public MgrTypeInfo[] getAvailableTypes() { return types; }
  public boolean isNew() { return isNew; }
  public BImage getIcon() { return BImage.make(target.getIcon()); }

  public String getName() { return name; }
  /** Sets the row's name (its name cell too, so that the edit's commit keeps it). */
  public void setName(String name)
  {
    this.name = name;
    int nameCol = edit == null || cells == null ? -1 : edit.indexOf(MgrColumn.Name.class);
    if (nameCol >= 0) cells[nameCol] = javax.baja.sys.BString.make(javax.baja.naming.SlotPath.unescape(name));
  }

  /** Set the name a new row gets unless the user changes it. */
  public void setDefaultName(String name)
  {
    this.name = name;
    int nameCol = edit.indexOf(MgrColumn.Name.class);
    if (nameCol >= 0) cells[nameCol] = javax.baja.sys.BString.make(name);
  }

  public BValue getCell(int col) { return cells[col]; }
  public BValue getCell(MgrColumn col) { return cells[edit.indexOf(col)]; }
  public void setCell(int col, BValue value) { cells[col] = value; }
  public void setCell(MgrColumn col, BValue value)
  {
    int i = edit.indexOf(col);
    if (i >= 0) cells[i] = value;
  }

  /** A new row takes a new target of the type; the cells are loaded from it. */
  public void setType(MgrTypeInfo type)
    throws Exception
  {
    target = getManager().getModel().newInstance(type);
    loadCells();
  }

  /** Loads every cell from the target. */
  public void loadCells()
  {
    MgrColumn[] cols = edit.getColumns();
    for (int i = 0; i < cols.length; ++i)
      cells[i] = cols[i].load(this);
  }

  public MgrLearn getLearn() { return getManager().getLearn(); }

  MgrEdit edit;
  BComponent target;
  final Object discovery;
  final MgrTypeInfo[] types;
  final boolean isNew;
  BValue[] cells;
  String name;
}
