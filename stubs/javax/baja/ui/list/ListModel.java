// Stand-in for the UI toolkit's list model (javax.baja.ui.list.ListModel): items with optional icons.
package javax.baja.ui.list;

import java.util.ArrayList;
import java.util.List;

import javax.baja.gx.BImage;

public class ListModel
{
  public int getItemCount() { return items.size(); }
  public Object getItem(int i) { return items.get(i); }
  public BImage getItemIcon(int i) { return icons.get(i); }
  public void addItem(Object item) { addItem(null, item); }
  public void addItem(BImage icon, Object item) { items.add(item); icons.add(icon); }
  public void insertItem(int index, Object item) { items.add(index, item); icons.add(index, null); }
  public void removeItem(int i) { items.remove(i); icons.remove(i); }
  public void setItem(int i, BImage icon, Object item) { items.set(i, item); icons.set(i, icon); }
  public void removeAllItems() { items.clear(); icons.clear(); }
  public int indexOfItem(Object item) { return items.indexOf(item); }
  public Object[] getItems() { return items.toArray(); }

  /** The list that shows the model, or null. */
  public BList getList() { return list; }
  void setList(BList l) { list = l; }
  /** The selection of the list that shows the model. */
  public ListSelection getSelection() { return list == null ? null : list.getSelection(); }
  /** Tells the list that the items changed. */
  public void updateList() { if (list != null) { list.relayout(); list.fire(BList.listModified, null, null); } }
  private BList list;

  private final List<Object> items = new ArrayList<>();
  private final List<BImage> icons = new ArrayList<>();
}
