// Stand-in for the UI toolkit's check list (javax.baja.ui.list.BCheckList): a list whose items each
// have a check box; the checked items are the selection (any number), and a click flips an item.
package javax.baja.ui.list;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWidgetEvent;

public class BCheckList extends BList
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCheckList.class);

  public BCheckList()
  {
    setMultipleSelection(true);
    setController(new CheckListController());
    setRenderer(new CheckListRenderer());
  }

  /** Whether the item of the index is checked. */
  public boolean isSelected(int index) { return getSelection().isSelected(index); }

  /** A click on an item flips its check. */
  public static class CheckListController extends ListController
  {
    @Override
    protected void itemReleased(BMouseEvent event, int index)
    {
      BCheckList list = (BCheckList)getList();
      if (list.isSelected(index)) list.getSelection().deselect(index);
      else list.getSelection().select(index);
      list.fire(actionPerformed, new BWidgetEvent(BWidgetEvent.ACTION_PERFORMED, list), null);
    }
  }

  /** Draws an item with its check box (the stand-in draws nothing). */
  public static class CheckListRenderer extends ListRenderer
  {
  }

  @Override public String describe()
  {
    StringBuilder s = new StringBuilder("CheckList");
    for (int i = 0; i < getItemCount(); ++i)
      s.append("\n  ").append(isSelected(i) ? "[x] " : "[ ] ").append(getItem(i));
    return s.toString();
  }
}
