package javax.baja.px.editor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.px.editor.event.PxEvent;
import javax.baja.px.editor.event.PxListener;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.px.BPxMedia;
import javax.baja.workbench.BWbEditor;

/**
 * BPxEditor is the px graphics editor. The editor program itself is a host outside this tree;
 * this plain stand-in keeps what the editor's extension API reaches: the page's root widget (the
 * widget loaded), the media it is drawn for (the plain media) and the px listeners it tells of
 * editor changes.
 */
public class BPxEditor
  extends BWbEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPxEditor.class);

  protected void doLoadValue(BObject value, Context cx)
  {
    widget = value instanceof BWidget ? (BWidget)value : null;
  }

  /** The root widget of the page being edited. */
  public BWidget getWidget() { return widget; }

  /** A copy of the widget (with its children and bindings) to insert into the page. */
  public BWidget cloneWidget(BWidget widget) { return (BWidget)widget.newCopy(); }

  /** The media the page is drawn for. */
  public BPxMedia getMedia() { return BPxMedia.DEFAULT; }

  public void addPxListener(PxListener l) { listeners.add(l); }

  public void removePxListener(PxListener l) { listeners.remove(l); }

  /** Tell every listener of the event, in the order they were added. */
  public void firePxEvent(PxEvent event)
  {
    for (PxListener l : listeners) l.pxEvent(event);
  }

  private BWidget widget;
  private final List<PxListener> listeners = new CopyOnWriteArrayList<>();
}
