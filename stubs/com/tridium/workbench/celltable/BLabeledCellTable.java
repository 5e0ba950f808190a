// Stand-in for the workbench's labeled cell editor table (com.tridium.workbench.celltable.BLabeledCellTable):
// a cell editor table whose rows each carry a label, shown as the first column.
package com.tridium.workbench.celltable;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.TableModel;
import javax.baja.workbench.celleditor.BWbCellEditor;

public class BLabeledCellTable extends BCellTable
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLabeledCellTable.class);

  public BLabeledCellTable() { this(new String[] { "" }, new double[] { 0 }); }

  public BLabeledCellTable(String[] columns) { this(columns, new double[columns.length]); }

  public BLabeledCellTable(String[] columns, double[] widths)
  {
    super(columns, widths);
    this.columns = columns.clone();
    setModel(new Labeled());
  }

  public void addRow(String label, BWbCellEditor[] row)
  {
    labels.add(label);
    addRow(row);
  }

  public void clearRows() { labels.clear(); super.clearRows(); }

  public String getLabel(int row) { return labels.get(row); }

  class Labeled extends TableModel
  {
    public int getRowCount() { return BLabeledCellTable.this.getRowCount(); }
    public int getColumnCount() { return columns.length + 1; }
    public String getColumnName(int c) { return c == 0 ? "" : columns[c - 1]; }
    public Object getValueAt(int r, int c)
    {
      if (c == 0) return r < labels.size() ? labels.get(r) : "";
      BWbCellEditor ce = getRow(r)[c - 1];
      return ce.getCurrentValue() == null ? "" : ce.getCurrentValue().toString(null);
    }
    public Object getSubject(int r) { return getRow(r); }
  }

  private final String[] columns;
  private final List<String> labels = new ArrayList<>();
}
