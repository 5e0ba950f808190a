// Stand-in for the UI toolkit's list drop down (javax.baja.ui.BListDropDown): a list with one selected
// item; selecting fires valueModified and listActionPerformed.
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.list.BList;

public class BListDropDown extends BDropDown
{
  public static final Topic listActionPerformed = newTopic(0, null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BListDropDown.class);

  public BListDropDown() { add("list", new BList()); }

  public BList getList() { return (BList)get("list"); }
  public int getSelectedIndex() { return getList().getSelectedIndex(); }
  public Object getSelectedItem() { return getList().getSelectedItem(); }
  public void setSelectedIndex(int i) { getList().setSelectedIndex(i); }
  public void setSelectedItem(Object item) { getList().setSelectedItem(item); }

  /** Pick an item as a user does: select it and fire the topics. */
  public void pick(int i)
  {
    setSelectedIndex(i);
    fire(valueModified, new BWidgetEvent(BWidgetEvent.MODIFIED, this), null);
    fire(listActionPerformed, new BWidgetEvent(BWidgetEvent.ACTION_PERFORMED, this), null);
  }

  @Override public String describe() { return "DropDown [" + (getSelectedItem() == null ? "" : getSelectedItem()) + "]"; }
}
