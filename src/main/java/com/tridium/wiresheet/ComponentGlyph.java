package com.tridium.wiresheet;

import javax.baja.gx.RectGeom;
import javax.baja.sys.BComponent;
import javax.baja.ui.BMenu;
import javax.baja.util.BWsAnnotation;

/**
 * ComponentGlyph is the glyph of one child component of the sheet's
 * container, placed at the component's wire sheet annotation.  It is
 * selectable (keyed by the component's handle ord), resizable from its
 * edges, and fills its cells of the wixel grid.
 */
public abstract class ComponentGlyph
  extends Glyph
{
  protected ComponentGlyph(BWireSheetPane ws, BComponent component, BWsAnnotation anno)
  {
    super(ws);
    this.component = component;
    this.handle = String.valueOf(component.getHandle());
    setWixelBounds(anno.p, anno.q, anno.wixelWidth, anno.wixelHeight);
  }

////////////////////////////////////////////////////////////////
// Selection
////////////////////////////////////////////////////////////////

  public boolean isSelectable() { return true; }

  public Object getSelectionKey() { return component.getHandleOrd(); }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  protected void fillGrid()
  {
    ws.grid.setComponent(p, q, ww, wh);
  }

  public RectGeom getGeom()
  {
    return new RectGeom(x, y, pw, ph);
  }

  public ResizeZone getResizeAt(double x, double y)
  {
    return ResizeZone.make(this, x, y);
  }

  /**
   * The glyph's place and size, as saved on the component.
   */
  public BWsAnnotation toAnnotation()
  {
    return BWsAnnotation.make(p, q, ww, 0);
  }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  /**
   * Called when a property of the component changed.
   */
  public void changed(String propName) {}

  public void popup(double x, double y)
  {
    BMenu menu = ws.controller.makeComponentPopup(this);
    if (menu != null) menu.open(ws.getCanvas(), x, y);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public final BComponent component;
  public final String handle;
}
