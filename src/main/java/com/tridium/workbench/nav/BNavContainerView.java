package com.tridium.workbench.nav;

import javax.baja.nav.BINavNode;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.util.BTitlePane;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbView;

/**
 * BNavContainerView is the view of a nav container: a titled table of its
 * nav children, one row each (name and display name); a double click on a
 * row hyperlinks to that child.  Subclasses give their own rows in
 * makeNavTable.
 */
public class BNavContainerView
  extends BWbView
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNavContainerView.class);

  @Override
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    BINavNode container = (BINavNode)value;
    setContent(BTitlePane.makePane(container.getNavDisplayName(cx), makeNavTable(container)));
  }

  /** The table of the container's children. */
  protected BTable makeNavTable(BINavNode container)
  {
    BINavNode[] kids = container.getNavChildren();
    rows = new Row[kids.length];
    for (int i = 0; i < kids.length; ++i) rows[i] = new Row(kids[i]);
    return new BTable(new Model(this), new Controller(this));
  }

  /** One row: a nav child. */
  protected static class Row
  {
    public Row(BINavNode node) { this.node = node; }
    public BINavNode getNode() { return node; }
    final BINavNode node;
  }

  /** The rows' names and display names. */
  protected static class Model
    extends TableModel
  {
    public Model(BNavContainerView view) { this.view = view; }
    public int getRowCount() { return view.rows.length; }
    public int getColumnCount() { return 2; }
    public String getColumnName(int col) { return col == 0 ? "Name" : "Display Name"; }
    public Object getValueAt(int row, int col)
    {
      BINavNode n = view.rows[row].node;
      return col == 0 ? n.getNavName() : n.getNavDisplayName(null);
    }
    public Object getSubject(int row) { return view.rows[row].node; }
    final BNavContainerView view;
  }

  /** A double click hyperlinks to the row's node. */
  protected static class Controller
    extends TableController
  {
    public Controller(BNavContainerView view) { this.view = view; }
    @Override
    protected void cellDoubleClicked(javax.baja.ui.event.BMouseEvent e, int row, int col)
    {
      BWbShell shell = view.getWbShell();
      if (shell != null) shell.hyperlink(view.rows[row].node.getNavOrd());
    }
    final BNavContainerView view;
  }

  protected Row[] rows = new Row[0];
}
