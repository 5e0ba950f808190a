/*
 * Tracks the editor's selected widgets in selection order and subscribes to each one, so property
 * events from selected widgets are forwarded to the editor as PxWidgetEvents. The list and the
 * subscriber are changed together: every add subscribes and every removal unsubscribes. Selecting
 * a widget inside a tabbed pane's label pane brings that tab forward. Handles for hit-testing are
 * rebuilt by Artisan on each query, and envelope clones the selection for the clipboard.
 */
package com.tridium.px.editor.util;

import com.tridium.gx.util.PointMap;
import com.tridium.px.editor.BPxEditorPane;
import com.tridium.px.editor.commands.ApplyPxPropertiesToNewWidgets;
import com.tridium.px.editor.studio.artisans.Artisan;

import java.util.ArrayList;
import java.util.List;

import javax.baja.px.editor.BPxEditor;
import javax.baja.px.editor.PxEditorSelection;
import javax.baja.px.editor.event.PxWidgetEvent;
import javax.baja.space.Mark;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Subscriber;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BLabelPane;
import javax.baja.ui.pane.BTabbedPane;
import javax.baja.ui.transfer.TransferEnvelope;

public class SelectedWidgets
  implements PxEditorSelection
{
  public SelectedWidgets(BPxEditor editor, BPxEditorPane editorPane)
  {
    this.editor = editor;
    this.editorPane = editorPane;
    this.sub = new Subscriber()
    {
      public void event(BComponentEvent event)
      {
        // Only component events with id 1 or 2 are forwarded. Id 1 is passed on as 0 and id 2 as
        // 1.
        if (event.getId() != 1
            && event.getId() != 2)
          return;

        BComponent comp = event.getSourceComponent();
        // The source must be a widget and the slot a named property, because its current value is
        // read through asProperty.
        if (comp == null || !(comp instanceof BWidget))
          return;

        if (event.getSlot() == null)
          return;

        if (event.getSlotName() == null)
          return;

        if (!event.getSlot().isProperty())
          return;

        BWidget w = (BWidget)comp;
        PxWidgetEvent pxEvent = new PxWidgetEvent(
                    (event.getId() == 1)?0:1,
                    w,
                    event.getSlotName(),
                    w.get(event.getSlot().asProperty()));
        editor.firePxEvent(pxEvent);
      }
    };
  }

  ///////////////////////////////////////////////////////////
  // PxEditorSelection
  ///////////////////////////////////////////////////////////

  public void deselectAll()
  {
    // Clearing the list and dropping every subscription keeps both in step.
    widgets.clear();
    sub.unsubscribeAll();
  }

  public void deselect(BWidget widget)
  {
    // Matching is by identity, so a widget that isn't selected is ignored.
    int idx = lookupWidgetIndex(widget);
    if (idx != -1)
    {
      widgets.remove(idx);
      sub.unsubscribe(widget);
    }
  }

  public void select(BWidget widget)
  {
    int idx = lookupWidgetIndex(widget);
    if (idx == -1)
    {
      // A widget is added and subscribed only once; reselecting it does nothing.
      widgets.add(widget);
      sub.subscribe(widget);
      checkTabbedPane(widget);
    }
  }

  public void setWidgets(BWidget[] arr)
  {
    // Unlike select, this doesn't check for duplicates, so a widget repeated in arr appears twice
    // in the list.
    widgets.clear();
    sub.unsubscribeAll();
    for(int i=0; i<arr.length; ++i)
    {
      widgets.add(arr[i]);
      sub.subscribe(arr[i]);
      checkTabbedPane(arr[i]);
    }
  }

  public BWidget[] getWidgets()
  {
    return widgets.toArray(new BWidget[0]);
  }

  public boolean isSelected(BWidget widget)
  {
    return lookupWidgetIndex(widget) != -1;
  }

  ///////////////////////////////////////////////////////////
  // API
  ///////////////////////////////////////////////////////////

  /**
   * Get the handle for the selected widget at the
   * specified screen coordinates or return null.
   */
  public Handle getHandle(double x, double y)
  {
    // Coordinates are truncated to int before the lookup, and the map is rebuilt on every call.
    return (Handle)getPointMap().get((int)x, (int)y);
  }

  public BWidget get(int index)
  {
    return widgets.get(index);
  }

  public int size()
  {
    return widgets.size();
  }

  public void resetHandles()
  {
  }

  public Handle[] getHandlesHavingRole(Object role)
  {
    // Builds a fresh point map and keeps every handle whose role equals the given one.
    Object[] o = getPointMap().getValues();
    List<Handle> a = new ArrayList<>();
    for(int i=0; i<o.length; ++i)
      if (((Handle)o[i]).role.equals(role)) a.add((Handle)o[i]);
    return a.toArray(new Handle[0]);
  }

  public boolean canSelect(BWidget widget)
  {
    // Any widget can start an empty selection. After that, a widget can join only if its parent
    // widget is a free-form pane and it shares a parent with every widget already selected.
    if (widgets.size() == 0) return true;
    if (!Reflector.isFreeFormPane(widget.getParentWidget())) return false;

    for(int i=0; i<size(); ++i)
      if (get(i).getParent() != widget.getParent()) return false;

    return true;
  }

  ///////////////////////////////////////////////////////////
  // Private
  ///////////////////////////////////////////////////////////

  /**
   * Lookup selected widget.
   */
  private int lookupWidgetIndex(BWidget widget)
  {
    // Compares with ==, not equals.
    for(int i=0; i<widgets.size(); ++i)
      if (widget == widgets.get(i)) return i;

    return -1;
  }

  /**
   * Get a map of all the points for all widgets
   */
  private PointMap getPointMap()
  {
    // The map is created with SEARCH_RADIUS. A read-only editor gets an empty map, so no handles
    // are hit there.
    PointMap pointMap = new PointMap(SEARCH_RADIUS);
    if (editor.isReadonly()) return pointMap;

    Artisan artisan = Artisan.instance();

    for(int i=0; i<widgets.size(); ++i)
    {
      artisan.addHandles(editorPane.getTrackerStudio(),
                         get(i),
                         pointMap);
    }

    return pointMap;
  }

  /**
   * Set current selection for tabbed pane.
   */
  private void checkTabbedPane(BComplex c)
  {
    // Climbs from c through its widget ancestors and selects the first label pane whose parent is
    // a tabbed pane. It then forces a root layout so the newly shown tab is laid out, and stops.
    while(c != null && c instanceof BWidget)
    {
      if (c instanceof BLabelPane)
      {
        BComplex p = c.getParent();
        if (p instanceof BTabbedPane)
        {
          ((BTabbedPane)p).selectLabelPane((BLabelPane)c);
          editorPane.forceRootLayout();
          return;
        }
      }
      c = c.getParent();
    }
  }

  /**
   * Make a clipboard transfer envelope
   * of the selected widgets.
   */
  public TransferEnvelope envelope()
  {
    // An empty selection yields null rather than an empty envelope.
    if (size() == 0) return null;

    editor.getWidget();

    BWidget[] newWidgets = new BWidget[size()];
    for(int i=0; i<size(); ++i)
    {
      BWidget widget = get(i);
      // Each widget is cloned by the editor and given the PX property information of its source
      // widget, so pasted widgets keep it.
      newWidgets[i] = editor.cloneWidget(widget);

      // copy the PX property information from property in parent to the new Widget
      ApplyPxPropertiesToNewWidgets.storePxPropertyInfoOnNewWidget(editor, widget, newWidgets[i]);
    }

    return TransferEnvelope.make(new Mark(newWidgets));
  }

  ///////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////

  private List<BWidget> widgets = new ArrayList<>();
  private BPxEditor editor;
  private BPxEditorPane editorPane;
  private final Subscriber sub;
  private static final int SEARCH_RADIUS = 3;
}
