// Stand-in for the UI toolkit's default list model (javax.baja.ui.list.DefaultListModel): a list
// model of items held in memory; an Item keeps an icon with its text.
package javax.baja.ui.list;

import javax.baja.gx.BImage;

public class DefaultListModel extends ListModel
{
  /** An item with an icon. */
  public static class Item
  {
    public Item(BImage icon, Object value) { this.icon = icon; this.value = value; }
    public String toString() { return String.valueOf(value); }
    public final BImage icon;
    public final Object value;
  }
}
