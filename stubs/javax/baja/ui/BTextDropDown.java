// Stand-in for the UI toolkit's text drop down (javax.baja.ui.BTextDropDown): a text editor with a list
// of choices; picking a choice puts it in the text.
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.text.BTextEditor;

public class BTextDropDown extends BDropDown
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextDropDown.class);

  public BTextDropDown()
  {
    add("editor", new BTextField());
    add("list", new BList());
  }

  /** A drop down showing the text, the editor about columns wide. */
  public BTextDropDown(boolean editable) { this(); getEditor().setEditable(editable); }
  /** A drop down of the items, the first one shown. */
  public BTextDropDown(java.util.List<String> items, int columns, boolean editable)
  {
    this(items.isEmpty() ? "" : items.get(0), columns, editable);
    for (String i : items) getList().addItem(i);
  }
  public BTextDropDown(String text, int columns, boolean editable)
  {
    this();
    setText(text);
  }

  public BTextEditor getEditor() { return (BTextEditor)get("editor"); }
  public BList getList() { return (BList)get("list"); }
  public String getText() { return getEditor().getText(); }
  /** Adds an item to the drop down's list. */
  public void addItem(String item) { getList().addItem(item); }
  /** The widget showing the value (the editor). */
  public javax.baja.ui.BWidget getDisplayWidget() { return getEditor(); }
  /** The widget that drops down (the list). */
  public javax.baja.ui.BWidget getDropDownWidget() { return getList(); }
  public void setText(String s) { getEditor().setText(s); }

  /** Pick a choice as a user does: its text goes in the editor and valueModified fires. */
  public void pick(int i)
  {
    getList().setSelectedIndex(i);
    setText(String.valueOf(getList().getItem(i)));
    fire(valueModified, new BWidgetEvent(BWidgetEvent.MODIFIED, this), null);
  }

  @Override public String describe() { return "TextDropDown [" + getText() + "]"; }
}
