// Stand-in for the UI toolkit's table selection (javax.baja.ui.table.TableSelection): selected rows.
package javax.baja.ui.table;

import java.util.TreeSet;

public class TableSelection
{
  public TableSelection() {}

  public BTable getTable() { return table; }
  void setTable(BTable t) { table = t; }

  public boolean isSelected(int row) { return rows.contains(row); }
  public int[] getRows() { return rows.stream().mapToInt(Integer::intValue).toArray(); }
  public int getRow() { return rows.isEmpty() ? -1 : rows.first(); }
  public int size() { return rows.size(); }
  public boolean isEmpty() { return rows.isEmpty(); }
  public void select(int row) { rows.add(row); modified(); }
  public void select(int[] r) { for (int i : r) rows.add(i); modified(); }
  public void select(int from, int to) { for (int i = from; i <= to; ++i) rows.add(i); modified(); }
  /** Selects the row, first clearing the selection if asked. */
  public void select(int row, boolean clear) { if (clear) rows.clear(); rows.add(row); modified(); }
  /** Selects the rows from anchor to lead (either order), first clearing the selection if asked. */
  public void select(int anchor, int lead, boolean clear) { if (clear) rows.clear(); for (int i = Math.min(anchor, lead); i <= Math.max(anchor, lead); ++i) rows.add(i); modified(); }
  public void deselect(int row) { rows.remove(row); modified(); }
  public void selectAll() { if (table != null) for (int i = 0; i < table.getModel().getRowCount(); ++i) rows.add(i); modified(); }
  public void deselectAll() { rows.clear(); modified(); }
  public void setSelected(int[] r) { rows.clear(); for (int i : r) rows.add(i); modified(); }

  public int getRowCount() { return rows.size(); }
  /** The selection of the table's rows: this one (the stand-in's rows are the model's rows). */
  public TableSelection getSelection() { return this; }
  /** Called when the selection or the table's rows change. */
  public void updateTable() {}
  void modified() { updateTable(); if (table != null) table.selectionModified(); }

  private final TreeSet<Integer> rows = new TreeSet<>();
  private BTable table;
}
