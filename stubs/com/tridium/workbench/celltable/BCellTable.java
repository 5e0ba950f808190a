// Stand-in for the workbench's cell editor table (com.tridium.workbench.celltable.BCellTable): a table
// whose cells are cell editors, a row an array of them.
package com.tridium.workbench.celltable;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.workbench.celleditor.BWbCellEditor;

public class BCellTable extends BTable
{
  /** Fired when a cell editor of the table is modified. */
  public static final javax.baja.sys.Topic modified = newTopic(0, null);
  /** A cell editor reported an edit: the table fires modified. */
  public static final javax.baja.sys.Action cellModified = newAction(javax.baja.sys.Flags.HIDDEN, null);
  public void doCellModified() { fire(modified, null, null); }
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCellTable.class);

  public BCellTable() { this(new String[0], new double[0]); }

  public BCellTable(String[] columns, double[] widths)
  {
    this.columns = columns.clone();
    setModel(new Model());
  }

  public int getRowCount() { return rows.size(); }
  public BWbCellEditor[] getRow(int i) { return rows.get(i); }
  public BWbCellEditor[] getRowCells(int i) { return getRow(i); }
  public void clearRows() { while (!rows.isEmpty()) removeRow(rows.size() - 1); }
  public void addRow(BWbCellEditor[] row) { insertRow(rows.size(), row); }
  public void insertRow(int index, BWbCellEditor[] row)
  {
    rows.add(index, row);
    for (BWbCellEditor ce : row)
      if (ce.getParent() == null) { add(null, ce); linkTo(null, ce, javax.baja.workbench.BWbPlugin.pluginModified, cellModified); }
    getModel().updateTable();
  }
  public void removeRow(int index)
  {
    for (BWbCellEditor ce : rows.remove(index)) if (ce.getParent() == this) remove(ce.getPropertyInParent());
    getModel().updateTable();
  }

  class Model extends TableModel
  {
    public int getRowCount() { return rows.size(); }
    public int getColumnCount() { return columns.length; }
    public String getColumnName(int c) { return columns[c]; }
    public Object getValueAt(int r, int c)
    {
      BWbCellEditor ce = rows.get(r)[c];
      return ce.getCurrentValue() == null ? "" : ce.getCurrentValue().toString(null);
    }
    public Object getSubject(int r) { return rows.get(r); }
  }

  private final String[] columns;
  private final List<BWbCellEditor[]> rows = new ArrayList<>();
}
