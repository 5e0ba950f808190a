/*
 * Models a tree of rectangular items drawn on a wire sheet pane, where each glyph holds a parent
 * link and a child list guarded by synchronizing on that list. Each position is kept twice: in
 * wixel units (p, q, ww, wh) and in pixels (x, y, pw, ph), and setWixelBounds derives the pixel
 * values by multiplying by the pane grid's wixel size. Child order sets stacking: index 0 is found
 * first by hit testing and painted last by the back-to-front paint and print loops, so it appears
 * on top. addToTop, remove and removeAll ask the pane to relayout, while layout itself runs
 * doLayout, then fillGrid, then recurses into visible children.
 */
package com.tridium.wiresheet;

import com.tridium.ui.theme.custom.nss.StyleUtils;

import java.util.ArrayList;

import javax.baja.gx.Graphics;
import javax.baja.gx.IGeom;
import javax.baja.gx.RectGeom;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BComponent;
import javax.baja.sys.Slot;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.style.IStylable;

public abstract class Glyph implements WsConst, IStylable
{

  protected Glyph(BWireSheetPane ws)
  {
    this.ws = ws;
  }

  public final Glyph getParent() { return parent; }

  public final Glyph[] getChildGlyphs()
  {
    // Copies the list under the lock so callers can iterate the array while the list changes; a
    // shared empty array is returned when there are no children.
    synchronized(children)
    {
      int size = children.size();
      if (size == 0) return empty;
      return children.toArray(new Glyph[size]);
    }
  }

  public void add(Glyph glyph)
  {
    synchronized(children)
    {
      // Appends without a relayout, so the new glyph is painted first and sits under its siblings;
      // it is not removed from any earlier parent's list.
      children.add(glyph);
      glyph.parent = this;
    }
  }

  public void addToTop(Glyph glyph)
  {
    synchronized(children)
    {
      // Index 0 makes the glyph the first hit-test match and the last one painted, so it lands on
      // top.
      children.add(0, glyph);
      glyph.parent = this;
    }
    // The pane relayout runs after the lock is released.
    ws.doLayout(ws.getChildWidgets());
  }

  public void remove(Glyph glyph)
  {
    synchronized(children)
    {
      for(int i=0; i<children.size(); ++i)
      {
        // Matches by identity, not equals.
        if (children.get(i) == glyph)
        {
          children.remove(i);
          // Unselecting here keeps the pane's selection from holding a glyph that is no longer in
          // the tree.
          if (glyph.selected)
            ws.selection.unselect(glyph);

          glyph.parent = null;

          // Stop at the first match. The relayout below runs whether or not a match was found.
          break;
        }
      }
    }
    ws.doLayout(ws.getChildWidgets());
  }

  public void removeAll()
  {
    synchronized(children)
    {
      // Unlike remove, this leaves the selection and the removed children's parent links
      // unchanged.
      children.clear();
    }

    ws.doLayout(ws.getChildWidgets());
  }

  public void toTop(Glyph glyph)
  {
    synchronized(children)
    {
      for(int i=0; i<children.size(); ++i)
      {
        // A glyph that is not a child is ignored; no relayout or repaint follows the reorder.
        if (children.get(i) == glyph)
        {
          children.remove(i);
          children.add(0, glyph);
          return;
        }
      }
    }
  }

/////////////////////////////////////////////////////////////////
// Selection
/////////////////////////////////////////////////////////////////

  public boolean isSelectable() { return false; }

  /**
   * Return a Selection key which identifies the this glyph
   * in a way which will persist across a wiresheet refresh.
   * This should be a BOrd if  possible, but an Integer index,
   * an Object, or anything else is possible.
   */
  public Object getSelectionKey() { throw new IllegalStateException(); }

  public final boolean isSelected() { return this.selected; }

  void setSelected(boolean on)
  {
    // Keeps the flag and the "selected" style class in step so style rules can react to selection.
    selected = on;

    if (on)
      StyleUtils.addStyleClass(this, "selected");
    else
      StyleUtils.removeStyleClass(this, "selected");
  }

  WsSelectedState saveSelectedState()
  {
    // Relies on getSelectionKey, which throws IllegalStateException unless a subclass overrides
    // it.
    return WsSelectedState.make(getSelectionKey());
  }

  void restoreSelectedState(WsSelectedState state) {}

/////////////////////////////////////////////////////////////////
// LinkHotSpot
/////////////////////////////////////////////////////////////////

  public int getLinkHotSpot(int p, int q) { return 0; }
  public int getRelateHotSpot(int p, int q) { return 0; }

  /**
   * For example, ww of 6 gives 2 and ww of 7 gives 3.
   */
  public int getLinkHotSpotWidth() {return ww <= 6 ? 2 : 3;}

  public int getLinkOver() { return linkOver; }

  public final void setLinkOver(int value)
  {
    this.linkOver = value;
    // Repainting redraws only this glyph's pixel rectangle on the canvas.
    repaint();
  }

  public BComponent getLinkComponent()
  {
    return null;
  }

  public Slot getLinkSlot() { return null; }

/////////////////////////////////////////////////////////////////
// Metrics
/////////////////////////////////////////////////////////////////

  public int getGridType() { return 0; }

  public RectGeom getGeom()
  {
    // Returns the union of the children's non-null geometries, or null when no child returns one.
    Glyph[] kids = getChildGlyphs();
    RectGeom r = null;
    for(int i=0; i<kids.length; ++i)
    {
      RectGeom tmp = kids[i].getGeom();
      if (tmp != null)
      {
        if (r == null) r = tmp;
        else r = RectGeom.bounds(r, tmp, r);
      }
    }
    return r;
  }

  /**
   * Sums pixel offsets up the parent chain; x of 10 under a root at x of 40 gives 50, and absP
   * does the same in wixels.
   */
  public final int absX() { return parent == null ? x : parent.absX() + x; }
  public final int absY() { return parent == null ? y : parent.absY() + y; }

  public final int absP() { return parent == null ? p : parent.absP() + p; }
  public final int absQ() { return parent == null ? q : parent.absQ() + q; }

/////////////////////////////////////////////////////////////////
// Events
/////////////////////////////////////////////////////////////////

  public boolean contains(int px, int py)
  {
    // The point is in this glyph's own wixel coordinates, half-open on the far edges, so px equal
    // to ww is outside.
    return px>=0 && px < ww &&
           py>=0 && py < wh;
  }

  public Glyph childAt(int px, int py)
  {
    Glyph[] kids = getChildGlyphs();
    for(int i=0; i<kids.length; ++i)
    {
      Glyph kid = kids[i];
      // The point is shifted into the child's wixel coordinates; the first visible match wins,
      // which is the child painted on top.
      if (kid.contains(px-kid.p, py-kid.q) && kid.visible)
        return kid;
    }
    return null;
  }

  public Glyph descendentAt(int px, int py)
  {
    Glyph kid = childAt(px, py);
    if (kid != null && kid.visible)
    {
      // Recurses with the point shifted again and returns the deepest hit, falling back to the
      // direct child.
      Glyph d = kid.descendentAt(px-kid.p, py-kid.q);
      return d != null ? d : kid;
    }
    return null;
  }

  public void setWixelBounds(int newP, int newQ, int newWw, int newWh)
  {
    p = newP;
    // With a wixel of 5 and newP of 3, x becomes 15; the same scaling gives y, pw and ph.
    x = newP * ws.grid.wixel;

    q = newQ;
    y = newQ * ws.grid.wixel;

    ww = newWw;
    pw = newWw * ws.grid.wixel;

    wh = newWh;
    ph = newWh * ws.grid.wixel;
  }

  public void layout()
  {
    Glyph[] kids = getChildGlyphs();
    // Children are positioned and the grid filled before each visible child lays out its own
    // children, so every child already has its bounds when it recurses.
    doLayout(kids);
    fillGrid();
    for(int i=0; i<kids.length; i++)
    {
      if (kids[i].visible)
        kids[i].layout();
    }
  }

  protected void fillGrid() {}

  protected void doLayout(Glyph[] kids) {}

  public ResizeZone getResizeAt(double px, double py) { return null; }

  public boolean isMouseOver() { return mouseOver; }

  public final void setMouseOver(boolean newState)
  {
    mouseOver = newState;
    // The callbacks fire on every call, even when the state does not change.
    if (newState)
      mouseEntered();
    else
      mouseExited();
  }

  protected void mouseEntered() {}
  protected void mouseExited() {}

  public void showStatus(String msg) { ws.getShell().showStatus(msg); }

  public void popup(double x, double y) {} // by default nothing happens

  public void doubleClicked(BMouseEvent event)
  {
  }

/////////////////////////////////////////////////////////////////
// Painting
/////////////////////////////////////////////////////////////////

  public final void repaint()
  {
    // Repaint needs absolute pixel coordinates, so it walks the parent chain rather than using x
    // and y.
    ws.getCanvas().repaint(absX(), absY(), pw, ph);
  }

  public void paint(Graphics g)
  {
    paintChildren(g);
  }

  public void paintChildren(Graphics g)
  {
    IGeom clip = g.getClip();
    Glyph[] children = getChildGlyphs();
    // Walking from the end paints index 0 last, so it draws over its siblings.
    for(int i=children.length-1; i>=0; --i)
    {
      Glyph child = children[i];

      if ( !child.visible ) continue;

      // The test uses this glyph's pixel coordinates, skipping children outside the current clip.
      if (clip.intersects(child.x, child.y, child.pw, child.ph))
      {
        // save before clip
        g.push();

        ///////////////////////////////////
        try {

          // clip and translate
          g.clip(child.x, child.y, child.pw, child.ph);
          // After the translate a child paints from its own origin; the pop in finally restores
          // clip and transform even if paint throws.
          g.translate(child.x, child.y);

          // recursively paint child
          child.paint(g);
        }
        ///////////////////////////////////

        finally { g.pop(); }
     }
    }
  }

  public void paintChild(Graphics g, Glyph child)
  {
    // Performs the same clip, translate and paint as one iteration of paintChildren, for a single
    // child.
    if ( !child.visible ) return;

    IGeom clip = g.getClip();

    if (clip.intersects(child.x, child.y, child.pw, child.ph))
    {
      // save before clip
      g.push();

      ///////////////////////////////////
      try {

        // clip and translate
        g.clip(child.x, child.y, child.pw, child.ph);
        g.translate(child.x, child.y);

        // recursively paint child
        child.paint(g);
      }
      ///////////////////////////////////
      finally { g.pop(); }
    }
  }

  public void paintSelection(Graphics g)
  {
    // Subclasses that can be selected must override this.
    throw new IllegalStateException();
  }

/////////////////////////////////////////////////////////////////
// IStylable
/////////////////////////////////////////////////////////////////

  public String getStyleId()
  {
    return this.styleId;
  }

  public void setStyleId(String id)
  {
    this.styleId = id;
  }

  public String getStyleClasses()
  {
    return this.styleClasses;
  }

  public void setStyleClasses(String classes)
  {
    this.styleClasses = classes;
  }

  public String getStyleSelector()
  {
    return "wire-sheet glyph";
  }

/////////////////////////////////////////////////////////////////
// Printing
/////////////////////////////////////////////////////////////////

  public RectGeom getPrintBounds()
  {
    // Bounds are in wixels here, while repaint works in pixels.
    return new RectGeom(absP(), absQ(), ww, wh);
  }

  public void print(WsPrinting p)
  {
    printChildren(p);
  }

  public void printChildren(WsPrinting p)
  {
    Glyph[] children = getChildGlyphs();
    // Back-to-front order matches painting so the top child prints last.
    for(int i=children.length-1; i>=0; --i)
      printChild(p, children[i]);
  }

  public void printChild(WsPrinting p, Glyph child)
  {
    if ( !child.visible ) return;

    Graphics g = p.graphics;

    // save before scale and translate
    g.push();

    ///////////////////////////////////
    try
    {
      // translate child origin
      double tx = child.p * p.wixel;
      // Scaling by the printing context's wixel instead of the pane grid's lets print scale differ
      // from screen; p of 3 with a wixel of 5 shifts by 15. Unlike painting, no clip is applied.
      double ty = child.q * p.wixel;
      p.graphics.translate(tx, ty);

      // call child's print method
      child.print(p);
    }
    ///////////////////////////////////
    finally
    {
      g.pop();
    }
  }

  public void findLinks(WsPrinting p)
  {
    Glyph[] children = getChildGlyphs();
    // Visits children front to back and recurses, unlike the reversed print loop.
    for(int i=0; i<children.length; ++i)
      children[i].findLinks(p);
  }

/////////////////////////////////////////////////////////////////
// Debug
/////////////////////////////////////////////////////////////////

  public String toString()
  {
        return TextUtil.getClassName(getClass()) + " [" + p + "," + q + "," + ww + "," + wh + "]";
  }

  public void dump()
  {
    System.out.println(this);
    Glyph[] kids = getChildGlyphs();
    for(int i=0; i<kids.length; ++i)
      System.out.println("  kids[" + i + "] " + kids[i]);
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  private static final Glyph[] empty = new Glyph[0];

  public final BWireSheetPane ws;
  /**
   * x and y are pixel offsets from the parent; p and q are the same offsets in wixels.
   */
  public int x, y, p, q;
  /**
   * pw and ph are pixel sizes; ww and wh are sizes in wixels.
   */
  public int pw, ph, ww, wh;
  public boolean visible=true;

  private Glyph parent;
  /**
   * Index 0 is the topmost child; every access is synchronized on this list.
   */
  private ArrayList<Glyph> children = new ArrayList<>();

  private boolean selected;
  private boolean mouseOver;
  private int linkOver;

  private String styleId = "";
  private String styleClasses = "";
}
