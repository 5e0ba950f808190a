// Stand-in for the UI toolkit's list selection (javax.baja.ui.list.ListSelection).
package javax.baja.ui.list;

import java.util.TreeSet;

public class ListSelection
{
  public boolean isSelected(int i) { return rows.contains(i); }
  public int[] getIndices() { return rows.stream().mapToInt(Integer::intValue).toArray(); }
  public int getIndex() { return rows.isEmpty() ? -1 : rows.first(); }
  public boolean isEmpty() { return rows.isEmpty(); }
  public void select(int i) { if (!multiple) rows.clear(); rows.add(i); }
  public void deselect(int i) { rows.remove(i); }
  public void deselectAll() { rows.clear(); }
  public void setMultiple(boolean m) { multiple = m; }

  private final TreeSet<Integer> rows = new TreeSet<>();
  private boolean multiple;
}
