package javax.baja.workbench.mgr;

import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.TableController;
import javax.baja.ui.treetable.BTreeTable;
import javax.baja.ui.treetable.TreeTableModel;
import javax.baja.ui.treetable.TreeTableNode;

/**
 * BLearnTable shows the discovered objects of a manager as a tree:
 * the roots, each followed by its descendants (expanded at first).
 */
public class BLearnTable
  extends BTreeTable
{
  public BLearnTable() {}

  public BLearnTable(MgrLearn learn)
  {
    super(new Model(learn), new Controller());
    this.learn = learn;
  }

  public Object getObjectAt(int row) { return getTreeTableModel().rowToNode(row).getSubject(); }

  /** The learn column shown in the table column. */
  public MgrColumn columnIndexToMgrColumn(int col) { return learn.getColumns()[col]; }

  public Object getSelectedObject()
  {
    Object[] sel = getSelectedObjects();
    return sel.length == 0 ? null : sel[0];
  }

  /** A change of the selected rows: the manager's commands follow it. */
  public void selectionModified()
  {
    super.selectionModified();
    MgrController c = learn == null ? null : learn.getManager().controller;
    if (c != null) c.learnSelectionChanged();
  }

  static class Model extends TreeTableModel
  {
    Model(MgrLearn learn) { this.learn = learn; }

    public int getRootCount() { return roots().length; }
    public TreeTableNode getRoot(int index) { return roots()[index]; }

    /** The root nodes, made again only when the learn's roots change. */
    Node[] roots()
    {
      Object[] objs = learn.getRoots();
      if (roots == null || !java.util.Arrays.equals(objs, rootObjects))
      {
        rootObjects = objs;
        roots = new Node[objs.length];
        for (int i = 0; i < objs.length; i++) roots[i] = new Node(this, null, objs[i]);
      }
      return roots;
    }

    public int getColumnCount() { return learn.getColumns().length; }
    public String getColumnName(int col) { return learn.getColumns()[col].getDisplayName(); }

    final MgrLearn learn;
    Node[] roots;
    Object[] rootObjects;
  }

  /** A node of the learn tree: one discovered object. */
  static class Node extends TreeTableNode
  {
    Node(Model model, Node parent, Object discovery)
    {
      super(model);
      this.parentNode = parent;
      this.depth = parent == null ? 0 : parent.depth + 1;
      this.learn = model.learn;
      this.discovery = discovery;
    }

    public TreeTableNode getParent() { return parentNode; }
    public boolean isExpanded() { return expandedAtFirst; }
    public void setExpanded(boolean b) { expandedAtFirst = b; getModel().updateTable(); }

    public int getChildCount() { return kids().length; }
    public TreeTableNode getChild(int index) { return kids()[index]; }
    public boolean isGroup() { return learn.isGroup(discovery); }

    Node[] kids()
    {
      if (kids == null)
      {
        Object[] objs = learn.isDepthExpandable(depth) && learn.hasChildren(discovery) ? learn.getChildren(discovery) : new Object[0];
        kids = new Node[objs.length];
        for (int i = 0; i < objs.length; i++) kids[i] = new Node((Model)getModel(), this, objs[i]);
      }
      return kids;
    }

    public Object getSubject() { return discovery; }
    public Object getValueAt(int col)
    {
      MgrColumn c = learn.getColumns()[col];
      return c.toDisplayString(discovery, c.get(discovery), null);
    }
    public BImage getIcon() { return learn.getIcon(discovery); }

    final Node parentNode;
    final int depth;
    final MgrLearn learn;
    final Object discovery;
    Node[] kids;
    boolean expandedAtFirst = true;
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
