// Stand-in for the UI toolkit's list renderer (javax.baja.ui.list.ListRenderer): brushes for items.
package javax.baja.ui.list;

import javax.baja.gx.BBrush;

public class ListRenderer
{
  public static class Item
  {
    public Object value;
    public int index;
    public boolean selected;
  }

  public BBrush getForeground(Item item) { return BBrush.NULL; }
  public BBrush getBackground(Item item) { return BBrush.NULL; }
  public BBrush getSelectionForeground(Item item) { return BBrush.NULL; }
  public BBrush getSelectionBackground(Item item) { return BBrush.NULL; }
  public String getText(Item item) { return getItemText(item); }
  /** The text an item shows. */
  public String getItemText(Item item) { return String.valueOf(item.value); }
}
