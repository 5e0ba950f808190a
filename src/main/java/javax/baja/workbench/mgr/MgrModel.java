package javax.baja.workbench.mgr;

import java.util.ArrayList;
import java.util.List;

import javax.baja.gx.BImage;
import javax.baja.sys.BComponent;

import javax.baja.sys.Type;
import javax.baja.workbench.component.table.ComponentTableModel;

/**
 * MgrModel is the database side of a manager: the columns, which
 * components of the manager's target are rows, which types can be
 * created, and the table which shows them.
 */
public abstract class MgrModel
  extends MgrSupport
{
  public MgrModel(BAbstractManager manager)
  {
    super(manager);
  }

////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

  /** The columns of the manager. */
  protected abstract MgrColumn[] makeColumns();

  /**
   * The columns with those appended that the mix-in manager agents registered on the type (or on
   * its supertypes, for agents that do not require the exact type) add.
   */
  protected MgrColumn[] appendMixInColumns(MgrColumn[] cols, Type type)
  {
    java.util.List<MgrColumn> list = new java.util.ArrayList<>(java.util.Arrays.asList(cols));
    for (javax.baja.agent.AgentInfo a : javax.baja.sys.Sys.getRegistry().getAgents(type.getTypeInfo()))
    {
      if (a.getAgentType() == null || !a.getAgentType().is(BMixinMgrAgent.TYPE)) continue;
      BMixinMgrAgent agent = (BMixinMgrAgent)a.getInstance();
      if (agent.requireExactTypeMatch() && !(javax.baja.sys.Sys.getRegistry().getSpecificAgents(type.getTypeInfo()).indexOf(a.getAgentId()) >= 0)) continue;
      list.addAll(java.util.Arrays.asList(agent.getColumns()));
    }
    return list.toArray(new MgrColumn[0]);
  }

  /** The types of the components listed as rows. */
  public Type[] getIncludeTypes() { return new Type[] { BComponent.TYPE }; }

  /** The types the New command offers, or null. */
  public MgrTypeInfo[] getNewTypes() { return null; }

  /** How many instances New may create at once. */
  public int getMaxNewInstances() { return 100; }

  /** A new instance of the type for a New or Add. */
  public BComponent newInstance(MgrTypeInfo type) throws Exception { return type.newInstance(); }

  /** True if the rows are all the descendants, not only the children. */
  public boolean isAllDescendants() { return false; }

  /** How many levels of the target the manager registers for events. */
  public int getSubscribeDepth() { return 1; }

  /** The pane that shows the table of rows. */
  public javax.baja.ui.BWidget makePane() { return getTable(); }

  /** Called when the manager loads its value, before the model loads the rows. */
  public void init() {}

  protected String makeTableTitle() { return manager.getType().getDisplayName(null); }

  protected BMgrTable makeTable() { return new BMgrTable(this); }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public final MgrColumn[] getColumns()
  {
    if (columns == null)
    {
      columns = makeColumns();
      for (MgrColumn c : columns) c.manager = manager;
    }
    return columns.clone();
  }

  public final MgrColumn[] getEditableColumns()
  {
    List<MgrColumn> r = new ArrayList<>();
    for (MgrColumn c : getColumns()) if (c.isEditable()) r.add(c);
    return r.toArray(new MgrColumn[0]);
  }

  public final BMgrTable getTable()
  {
    if (table == null) table = makeTable();
    return table;
  }

  public final String getTableTitle() { return makeTableTitle(); }

  /** The component the manager is on. */
  public BComponent getTarget() { return target; }

  /** The components shown as rows. */
  public BComponent[] getRows() { synchronized (rows) { return rows.toArray(new BComponent[0]); } }

  public boolean accept(BComponent c)
  {
    for (Type t : getIncludeTypes()) if (c.getType().is(t)) return true;
    return false;
  }

////////////////////////////////////////////////////////////////
// Load
////////////////////////////////////////////////////////////////

  /** Load the manager's target and build the rows. */
  public void load(BComponent target)
  {
    this.target = target;
    getTable();
    updateTable();
  }

  /** Rebuild the rows from the target. */
  public void updateTable()
  {
    synchronized (rows)   // rebuilt while an event's thread may read them: never seen half built
    {
      rows.clear();
      if (target != null) scan(target);
    }
    if (table != null) table.getModel().updateTable();
  }

  void scan(BComponent parent)
  {
    for (BComponent kid : parent.getChildComponents())
    {
      if (accept(kid)) rows.add(kid);
      if (isAllDescendants()) scan(kid);
    }
  }

////////////////////////////////////////////////////////////////
// Table model
////////////////////////////////////////////////////////////////

  /** The rows of the manager as a table model. */
  class Rows extends ComponentTableModel
  {
    public BComponent[] getRows() { return MgrModel.this.getRows(); }
    public int getColumnCount() { return getColumns().length; }
    public String getColumnName(int col) { return getColumns()[col].getDisplayName(); }
    public Object getValueAt(int row, int col)
    {
      MgrColumn c = getColumns()[col];
      BComponent comp = getComponentAt(row);
      return c.toDisplayString(comp, c.get(comp), manager.getCurrentContext());
    }
    public BImage getRowIcon(int row) { return BImage.make(getComponentAt(row).getIcon()); }
  }

  BComponent target;
  BMgrTable table;
  MgrColumn[] columns;
  final List<BComponent> rows = new ArrayList<>();
}
