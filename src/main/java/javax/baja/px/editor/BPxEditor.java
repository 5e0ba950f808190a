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
 * widget loaded, or the one a loaded px file decodes to) and layers, the media it is drawn for (the
 * plain media), the controller that turns dropped objects into widgets and the px listeners it
 * tells of editor changes.
 */
public class BPxEditor
  extends BWbEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPxEditor.class);

  /**
   * Load the page: a widget, or a px file (its document decoded: the root widget and the layers).
   */
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    pxFile = value instanceof javax.baja.file.BIFile ? (javax.baja.file.BIFile)value : null;
    if (pxFile == null)
    {
      widget = value instanceof BWidget ? (BWidget)value : null;
      return;
    }
    javax.baja.ui.px.PxDecoder decoder = new javax.baja.ui.px.PxDecoder(pxFile, cx);
    try
    {
      widget = decoder.decodeDocument();
      pxLayers = decoder.getPxLayers();
    }
    finally { decoder.close(); }
  }

  /** The px file the page was loaded from, or null. */
  public javax.baja.file.BIFile getPxFile() { return pxFile; }

  /** The layers of the page. */
  public javax.baja.ui.px.PxLayer[] getPxLayers() { return pxLayers.clone(); }
  public void setPxLayers(javax.baja.ui.px.PxLayer[] layers) { pxLayers = layers.clone(); }

  /** The editor's controller: it turns what is dropped on the page into widgets. */
  public Controller getController() { return controller; }

  /**
   * Turns dropped objects into widgets through the first widget factory that converts them all:
   * label and picture copies, other widgets, image files, JavaScript files, px files, nav aliases.
   */
  public class Controller
  {
    /** The inserter of the widgets the objects make (dropped on the target), or null when no factory takes them. */
    public javax.baja.px.editor.factory.WidgetInserter getWidgetInserter(Object target, BObject[] objects)
    {
      for (javax.baja.px.editor.factory.WidgetFactory f : factories())
        if (f.canConvert(objects)) return f.make(objects);
      return null;
    }

    private javax.baja.px.editor.factory.WidgetFactory[] factories()
    {
      BPxEditor e = BPxEditor.this;
      return new javax.baja.px.editor.factory.WidgetFactory[] {
        new javax.baja.px.editor.factory.LabelFactory(e), new javax.baja.px.editor.factory.PictureFactory(e),
        new javax.baja.px.editor.factory.WidgetCloningFactory(e), new javax.baja.px.editor.factory.ImageFileFactory(e),
        new javax.baja.px.editor.factory.JsFileFactory(e), new javax.baja.px.editor.factory.PxFileFactory(e),
        new com.tridium.px.editor.factory.AliasNavNodeFactory(e) };
    }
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
  private javax.baja.file.BIFile pxFile;
  private javax.baja.ui.px.PxLayer[] pxLayers = new javax.baja.ui.px.PxLayer[0];
  private final Controller controller = new Controller();
  private final List<PxListener> listeners = new CopyOnWriteArrayList<>();
}
