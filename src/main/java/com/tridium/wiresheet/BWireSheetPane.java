package com.tridium.wiresheet;

import com.tridium.ui.theme.Theme;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.wiresheet.BWireSheet;
import javax.baja.workbench.BWbShell;

/**
 * BWireSheetPane is the body of the wire sheet view: the canvas with
 * the glyphs in a scroll pane, the thumbnail over it, and the parts
 * that work on them (grid, selection, controller, commands).
 */
public class BWireSheetPane
  extends BWidget
  implements WsConst
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWireSheetPane.class);

  /** The pane a wire sheet view shows. */
  public static BWireSheetPane get(javax.baja.wiresheet.BWireSheet sheet) { return sheet.getWireSheetPane(); }

  public BWireSheetPane()
  {
    grid = new WixelGrid(this);
    selection = new WsSelection(this);
    commands = new WsCommands(this);
    canvas = new BWsCanvas(this);
    scrollPane = new BScrollPane(canvas);
    thumbnail = new BThumbnail();
    add("scroll", scrollPane);
    add("thumbnail", thumbnail);
    controller = new WsController(this);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public BWsCanvas getCanvas() { return canvas; }

  public BScrollPane getScrollPane() { return scrollPane; }

  public BThumbnail getThumbnail() { return thumbnail; }

  /**
   * The wire sheet view this pane is in, or null.
   */
  public BWireSheet getView()
  {
    for (BWidget w = getParentWidget(); w != null; w = w.getParentWidget())
      if (w instanceof BWireSheet) return (BWireSheet)w;
    return null;
  }

  /**
   * The workbench shell the pane is in, or null.
   */
  public BWbShell getWbShell()
  {
    Object shell = getShell();
    return shell instanceof BWbShell ? (BWbShell)shell : null;
  }

////////////////////////////////////////////////////////////////
// Load
////////////////////////////////////////////////////////////////

  /**
   * Show the children of the component (or of the component that holds
   * the value) as glyphs.
   */
  public void doLoadValue(BObject value, Context cx)
  {
    this.context = cx;
    if (commands.selectAll == null) commands.init();
    BComponent container = value instanceof BComponent ? (BComponent)value : null;
    controller.load(container);
    BWireSheet view = getView();
    if (view != null && container != null) view.registerForComponentEvents(container, 1);
  }

  public void deactivated()
  {
    controller.deactivated();
  }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  /**
   * Lay the glyphs out again (after a zoom, a move or a reload).
   */
  public void relayout()
  {
    doLayout(getChildWidgets());
    repaint();
  }

  public void doLayout(BWidget[] kids)
  {
    scrollPane.setBounds(0, 0, getWidth(), getHeight());
    canvas.computePreferredSize();
    canvas.setBounds(0, 0, canvas.getPreferredWidth(), canvas.getPreferredHeight());
    canvas.doLayout(null);

    // the thumbnail at its place in the options: a negative x or y is taken from the right or the
    // bottom, within the scroll bars (as ThumbnailDragState writes it)
    BWsOptions options = BWsOptions.make();
    thumbnail.setVisible(options.getShowThumbnail());
    thumbnail.computePreferredSize();
    double sb = Theme.scrollBar().getFixedWidth();
    double tw = thumbnail.getPreferredWidth(), th = thumbnail.getPreferredHeight();
    double x = options.getThumbnailX(), y = options.getThumbnailY();
    thumbnail.setBounds(x < 0 ? getWidth() - sb - tw + x : x, y < 0 ? getHeight() - sb - th + y : y, tw, th);
  }

  /** The pane as text: where the thumbnail is while it shows. */
  public String describe()
  {
    if (!thumbnail.isVisible()) return super.describe();
    return super.describe() + " (thumbnail at " + (int)thumbnail.getX() + "," + (int)thumbnail.getY() + ")";
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public final WixelGrid grid;
  public final WsSelection selection;
  public final WsCommands commands;
  public final WsController controller;
  public Context context;

  private final BWsCanvas canvas;
  private final BScrollPane scrollPane;
  private final BThumbnail thumbnail;
}
