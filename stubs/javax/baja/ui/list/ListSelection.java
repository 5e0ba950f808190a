// Stand-in for the UI toolkit's list selection (javax.baja.ui.list.ListSelection).
package javax.baja.ui.list;

import java.util.TreeSet;

public class ListSelection
{
  public boolean isSelected(int i) { return rows.contains(i); }
  public int[] getIndices() { return rows.stream().mapToInt(Integer::intValue).toArray(); }
  public int getIndex() { return rows.isEmpty() ? -1 : rows.first(); }
  /** The index the selection started at (the first selected), or -1. */
  public int getAnchor() { return getIndex(); }
  public boolean isEmpty() { return rows.isEmpty(); }
  public void select(int i) { if (!multiple) rows.clear(); rows.add(i); }
  /** Selects the index, first clearing the selection if asked. */
  public void select(int i, boolean clear) { if (clear) rows.clear(); rows.add(i); }
  /** Selects the range from anchor to lead (either order), first clearing the selection if asked. */
  public void select(int anchor, int lead, boolean clear) { if (clear) rows.clear(); for (int i = Math.min(anchor, lead); i <= Math.max(anchor, lead); ++i) rows.add(i); }
  public void select(int[] indices) { for (int i : indices) rows.add(i); }
  public void deselect(int i) { rows.remove(i); }
  public void deselectAll() { rows.clear(); }
  public void setMultiple(boolean m) { multiple = m; }
  /** The first selected index, or -1. */
  public int getItem() { return getIndex(); }
  /** The selected indices. */
  public int[] getItems() { return getIndices(); }
  public int getItemCount() { return rows.size(); }
  /** Selects every index of the list the selection is on. */
  public void selectAll() { if (list != null) for (int i = 0; i < list.getItemCount(); i++) rows.add(i); }
  void setList(BList l) { list = l; }
  private BList list;

  private final TreeSet<Integer> rows = new TreeSet<>();
  private boolean multiple;
}
