// Stand-in for the UI toolkit's list widget (javax.baja.ui.list.BList): a model of items and a selection.
package javax.baja.ui.list;

import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWidgetEvent;

public class BList extends javax.baja.ui.transfer.BTransferWidget
{
  public static final Topic selectionModified = newTopic(0, null);
  public static final Topic actionPerformed = newTopic(0, null);
  /** Fired when the list's items change. */
  public static final Topic listModified = newTopic(0, null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BList.class);

  public BList() { selection.setList(this); }
  public BList(ListModel model) { this(); this.model = model; model.setList(this); }

  public ListModel getModel() { return model; }
  public void setModel(ListModel m) { model = m; m.setList(this); selection.deselectAll(); }
  public void setRenderer(ListRenderer r) { renderer = r; }
  public ListRenderer getRenderer() { return renderer; }
  public ListSelection getSelection() { return selection; }
  public void setSelection(ListSelection s) { selection = s; s.setList(this); }
  public ListController getController() { return controller; }
  public void setController(ListController c) { controller = c; c.setList(this); }
  public void setItem(int index, Object item) { model.setItem(index, null, item); }
  public void setItem(int index, BImage icon, Object item) { model.setItem(index, icon, item); }
  public void removeItem(int index) { model.removeItem(index); selection.deselect(index); }
  /** Removes the selected items. */
  public void removeSelectedItems()
  {
    int[] idx = selection.getIndices();
    for (int i = idx.length - 1; i >= 0; --i) model.removeItem(idx[i]);
    selection.deselectAll();
  }
  public void setMultipleSelection(boolean b) { selection.setMultiple(b); }

  public void addItem(Object item) { model.addItem(item); }
  public void insertItem(int index, Object item) { model.insertItem(index, item); }
  public void addItem(BImage icon, Object item) { model.addItem(icon, item); }
  public void removeAllItems() { model.removeAllItems(); selection.deselectAll(); }
  public int getItemCount() { return model.getItemCount(); }
  public Object getItem(int i) { return model.getItem(i); }
  public int indexOfItem(Object item) { return model.indexOfItem(item); }

  public int getSelectedIndex() { return selection.getIndex(); }
  public int[] getSelectedIndices() { return selection.getIndices(); }
  public void setSelectedIndex(int i)
  {
    selection.deselectAll();
    if (i >= 0) selection.select(i);
    fire(selectionModified, new BWidgetEvent(BWidgetEvent.SELECTION_MODIFIED, this), null);
  }
  public Object getSelectedItem() { int i = getSelectedIndex(); return i < 0 || i >= model.getItemCount() ? null : model.getItem(i); }
  public void setSelectedItem(Object item) { setSelectedIndex(model.indexOfItem(item)); }
  public Object[] getSelectedItems()
  {
    int[] idx = selection.getIndices();
    Object[] r = new Object[idx.length];
    for (int i = 0; i < idx.length; ++i) r[i] = model.getItem(idx[i]);
    return r;
  }

  @Override public String describe()
  {
    StringBuilder s = new StringBuilder("List");
    for (int i = 0; i < model.getItemCount(); ++i)
      s.append("\n  ").append(selection.isSelected(i) ? "* " : "- ").append(model.getItem(i));
    return s.toString();
  }

  private ListModel model = new ListModel();
  private ListSelection selection = new ListSelection();
  private ListController controller = new ListController();
  private ListRenderer renderer = new ListRenderer();
}
