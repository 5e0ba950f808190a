package com.tridium.wiresheet;

import javax.baja.ui.MouseCursor;

/**
 * ResizeZone models an edge of a ComponentGlyph
 * which can be dragged to resize.
 */
public class ResizeZone
  implements WsConst
{

///////////////////////////////////////////////////////////////
// Bits
///////////////////////////////////////////////////////////////

  public static final int TOP          = 0x01;
  /**
   * Each edge has its own bit, so a corner is the sum of two bits and the onLeft()/onTop() style
   * tests just mask the bit.
   */
  public static final int BOTTOM       = 0x02;
  public static final int LEFT         = 0x04;
  public static final int RIGHT        = 0x08;

  public static final int TOP_LEFT     = TOP+LEFT;
  public static final int TOP_RIGHT    = TOP+RIGHT;
  public static final int BOTTOM_LEFT  = BOTTOM+LEFT;
  public static final int BOTTOM_RIGHT = BOTTOM+RIGHT;

///////////////////////////////////////////////////////////////
// Factory
///////////////////////////////////////////////////////////////

  /**
   * Map from zone edge bits to mouse cursor.
   */
  public static MouseCursor edgeToCursor(int edge)
  {
    switch(edge)
    {
      case TOP:          return MouseCursor.nResize;
      case TOP_RIGHT:    return MouseCursor.neResize;
      case RIGHT:        return MouseCursor.eResize;
      case BOTTOM_RIGHT: return MouseCursor.seResize;
      case BOTTOM:       return MouseCursor.sResize;
      case BOTTOM_LEFT:  return MouseCursor.swResize;
      case LEFT:         return MouseCursor.wResize;
      case TOP_LEFT:     return MouseCursor.nwResize;
      // Only the eight edge and corner codes are valid; 0, or a code such as LEFT+RIGHT, throws.
      default: throw new IllegalStateException();
    }
  }

  /** Range check x against g x/pw with 3px fudge */
  public static boolean inX(Glyph g, double x)
  {
    // The 3 pixel margin on both sides lets a press just outside the glyph still count as on it.
    return g.x-3 <= x && x <= g.x+g.pw+3;
  }

  /** Range check y against g y/ph with 3px fudge */
  public static boolean inY(Glyph g, double y)
  {
    return g.y-3 <= y && y <= g.y+g.ph+3;
  }

  /** Return if within 3px of left edge */
  public static boolean onLeft(Glyph g, double x, double y)
  {
    return inY(g, y) && g.x-3 <= x && x <= g.x+3;
  }

  /** Return if within 3px of right edge */
  public static boolean onRight(Glyph g, double x, double y)
  {
    return inY(g, y) && g.x+g.pw-3 <= x && x <= g.x+g.pw+3;
  }

  /** Return if within 3px of top edge */
  public static boolean onTop(Glyph g, double x, double y)
  {
    return inX(g, x) && g.y-3 <= y && y <= g.y+3;
  }

  /** Return if within 3px of bottom edge */
  public static boolean onBottom(Glyph g, double x, double y)
  {
    return inX(g, x) && g.y+g.ph-3 <= y && y <= g.y+g.ph+3;
  }

  /**
   * Return TOP, BOTTOM, LEFT, RIGHT, TOP_LEFT,
   * TOP_RIGHT, BOTTOM_LEFT, or BOTTOM_RIGHT as
   * appropriate for the specified point.
   */
  public static int onEdge(Glyph g, double x, double y)
  {
    boolean left   = onLeft(g, x, y);
    boolean right  = onRight(g, x, y);
    boolean top    = onTop(g, x, y);
    boolean bottom = onBottom(g, x, y);

    // Left is tested before right, so when a glyph is 6 pixels or narrower and both match, the
    // left side wins; likewise top wins over bottom.
    if (left)
    {
      if (top)    return TOP_LEFT;
      if (bottom) return BOTTOM_LEFT;
      return LEFT;
    }

    if (right)
    {
      if (top)    return TOP_RIGHT;
      if (bottom) return BOTTOM_RIGHT;
      return RIGHT;
    }

    if (top)    return TOP;
    if (bottom) return BOTTOM;
    return 0;
  }

  public static ResizeZone make(ComponentGlyph g, double x, double y)
  {
    int edge = onEdge(g, x, y);
    // A point that is not near any edge gives no zone, so callers must handle null.
    if (edge == 0) return null;
    return new ResizeZone(g, edge);
  }

///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  public ResizeZone(ComponentGlyph glyph, int edge)
  {
    this.glyph = glyph;
    this.edge  = edge;
    // Any edge code other than the eight valid ones makes edgeToCursor throw here.
    this.mouseCursor = edgeToCursor(edge);
  }

///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  public final boolean onLeft()   { return (edge & LEFT) != 0; }
  public final boolean onRight()  { return (edge & RIGHT) != 0; }
  public final boolean onTop()    { return (edge & TOP) != 0; }
  public final boolean onBottom() { return (edge & BOTTOM) != 0; }

///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////

  public final ComponentGlyph glyph;        // component
  public final int edge;                    // which edges we touch
  public final MouseCursor mouseCursor;     // cursor for the edge

}
