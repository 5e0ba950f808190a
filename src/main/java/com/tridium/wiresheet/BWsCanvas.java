package com.tridium.wiresheet;

import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BMouseWheelEvent;

/**
 * BWsCanvas is the widget the glyphs live on.  It holds the root glyph
 * (the component glyphs over the link layer), is sized to the wixel
 * grid, and passes its mouse and key events to the controller.
 */
public class BWsCanvas
  extends BWidget
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWsCanvas.class);

  public BWsCanvas() { this(null); }

  BWsCanvas(BWireSheetPane ws)
  {
    this.ws = ws;
    if (ws != null) setRootGlyph(makeRootGlyph(), new LinkLayerGlyph(ws));
  }

////////////////////////////////////////////////////////////////
// Glyphs
////////////////////////////////////////////////////////////////

  public LayerGlyph getRootGlyph() { return rootGlyph; }

  public LinkLayerGlyph getLinkLayer() { return linkLayer; }

  /**
   * A root glyph: a layer that, printed (the PDF export), draws the grid under its glyphs as the
   * canvas paints it.
   */
  LayerGlyph makeRootGlyph()
  {
    return new LayerGlyph(ws)
    {
      public void print(WsPrinting p)
      {
        if (BWsOptions.make().getShowGrid()) paintGrid(p.graphics, p.wixel);
        super.print(p);
      }
    };
  }

  /**
   * The link layer is the last child of the root, so component glyphs
   * are hit and painted over the links.
   */
  void setRootGlyph(LayerGlyph root, LinkLayerGlyph links)
  {
    root.add(links);
    this.rootGlyph = root;
    this.linkLayer = links;
  }

////////////////////////////////////////////////////////////////
// Layout and paint
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    setPreferredSize(ws.grid.getWixelWidth() * ws.grid.wixel, ws.grid.getWixelHeight() * ws.grid.wixel);
  }

  public void doLayout(BWidget[] kids)
  {
    ws.grid.postLoad();
    rootGlyph.layout();
  }

  public void paint(Graphics g)
  {
    if (BWsOptions.make().getShowGrid()) paintGrid(g, ws.grid.wixel);
    rootGlyph.paint(g);
    ws.controller.getState().paintFx(g);
  }

  /**
   * The wixel grid: a light line along each row and column of wixels.
   */
  void paintGrid(Graphics g, double wixel)
  {
    int pw = ws.grid.getWixelWidth(), qh = ws.grid.getWixelHeight();
    g.setBrush(BColor.lightGrey);
    for (int p = 0; p <= pw; ++p) g.strokeLine(p * wixel, 0, p * wixel, qh * wixel);
    for (int q = 0; q <= qh; ++q) g.strokeLine(0, q * wixel, pw * wixel, q * wixel);
  }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  public void mousePressed(BMouseEvent e) { ws.controller.mousePressed(e); }
  public void mouseReleased(BMouseEvent e) { ws.controller.mouseReleased(e); }
  public void mouseMoved(BMouseEvent e) { ws.controller.mouseMoved(e); }
  public void mouseDragged(BMouseEvent e) { ws.controller.mouseDragged(e); }
  public void mouseEntered(BMouseEvent e) { ws.controller.mouseEntered(e); }
  public void mouseExited(BMouseEvent e) { ws.controller.mouseExited(e); }
  public void mousePulse(BMouseEvent e) { ws.controller.mousePulsed(e); }
  public void mouseWheel(BMouseEvent e) { if (e instanceof BMouseWheelEvent) ws.controller.mouseWheel((BMouseWheelEvent)e); }
  public void keyPressed(BKeyEvent e) { ws.controller.keyPressed(e); }
  public void keyReleased(BKeyEvent e) { ws.controller.keyReleased(e); }
  public void keyTyped(BKeyEvent e) { ws.controller.keyTyped(e); }

////////////////////////////////////////////////////////////////
// Text form
////////////////////////////////////////////////////////////////

  /**
   * The glyph model as text: one line per component glyph with its
   * shown slots, then one line per link.
   */
  public String describe()
  {
    StringBuilder s = new StringBuilder(getType().getTypeName());
    Glyph[] kids = rootGlyph.getChildGlyphs();
    for (int i = 0; i < kids.length; ++i)
    {
      if (!(kids[i] instanceof ComponentGlyph)) continue;
      ComponentGlyph g = (ComponentGlyph)kids[i];
      s.append("\n  glyph ").append(g.component.getName()).append(" [").append(g.p).append(',').append(g.q)
       .append(' ').append(g.ww).append('x').append(g.wh).append(']');
      if (g.isSelected()) s.append(" selected");
      Glyph[] bars = g.getChildGlyphs();
      for (int j = 0; j < bars.length; ++j)
        if (bars[j] instanceof SlotBarGlyph && bars[j].visible)
          s.append("\n    ").append(describe((SlotBarGlyph)bars[j]));
    }
    Glyph[] links = linkLayer.getChildGlyphs();
    for (int i = 0; i < links.length; ++i)
      s.append("\n  link ").append(((LinkGlyph)links[i]).getStatusMessage());
    return s.toString();
  }

  private static String describe(SlotBarGlyph bar)
  {
    if (bar instanceof PropertyBarGlyph)
      return bar.name + " = " + bar.component.get(bar.slot.getName()).toString(null);
    return bar.name;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  final BWireSheetPane ws;
  LayerGlyph rootGlyph;
  LinkLayerGlyph linkLayer;
}
