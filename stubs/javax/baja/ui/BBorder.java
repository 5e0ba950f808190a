// Stand-in for the UI toolkit's border value (javax.baja.ui.BBorder): kept as text, not painted.
package javax.baja.ui;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BBorder extends BSimple
{
  /** A solid border of the width (the style is not drawn) in the brush. */
  public static BBorder make(double width, int style, javax.baja.gx.BBrush brush)
  {
    return new BBorder("solid(" + width + ")", width, style, brush, width, style, brush, width, style, brush, width, style, brush);
  }
  /** A border with its own width, style and brush per edge: top, right, bottom, left. */
  public static BBorder make(double top, int topStyle, javax.baja.gx.BBrush topBrush, double right, int rightStyle, javax.baja.gx.BBrush rightBrush,
    double bottom, int bottomStyle, javax.baja.gx.BBrush bottomBrush, double left, int leftStyle, javax.baja.gx.BBrush leftBrush)
  {
    return new BBorder("edges(" + top + "," + right + "," + bottom + "," + left + ")", top, topStyle, topBrush,
      right, rightStyle, rightBrush, bottom, bottomStyle, bottomBrush, left, leftStyle, leftBrush);
  }
  public static BBorder make(String s) { return s == null || s.isEmpty() ? NULL : new BBorder(s); }

  public static final BBorder NULL = new BBorder("");
  public static final BBorder DEFAULT = NULL;
  public static final BBorder inset = new BBorder("inset");
  public static final BBorder none = NULL;
  public static final BBorder outset = new BBorder("outset");
  public static final BBorder groupBox = new BBorder("groupBox");
  public static final BBorder solid = new BBorder("solid");
  public static final BBorder groove = new BBorder("groove");

  private BBorder(String s) { this(s, s.isEmpty() ? 0 : 1, styleOf(s)); }
  private static int styleOf(String s)
  {
    switch (s) { case "": return 0; case "groove": return 4; case "inset": return 6; case "outset": return 7; default: return 1; }
  }
  private BBorder(String s, double w, int style)
  {
    this(s, w, style, javax.baja.gx.BBrush.DEFAULT, w, style, javax.baja.gx.BBrush.DEFAULT,
      w, style, javax.baja.gx.BBrush.DEFAULT, w, style, javax.baja.gx.BBrush.DEFAULT);
  }
  private BBorder(String s, double top, int topStyle, javax.baja.gx.BBrush topBrush, double right, int rightStyle, javax.baja.gx.BBrush rightBrush,
    double bottom, int bottomStyle, javax.baja.gx.BBrush bottomBrush, double left, int leftStyle, javax.baja.gx.BBrush leftBrush)
  {
    this.s = s;
    topWidth = top; this.topStyle = topStyle; this.topBrush = topBrush;
    rightWidth = right; this.rightStyle = rightStyle; this.rightBrush = rightBrush;
    bottomWidth = bottom; this.bottomStyle = bottomStyle; this.bottomBrush = bottomBrush;
    leftWidth = left; this.leftStyle = leftStyle; this.leftBrush = leftBrush;
  }

  /** Each edge's width, style (0 none, 1 solid, ... as the border style enum's ordinals) and brush. */
  public final double topWidth, rightWidth, bottomWidth, leftWidth;
  public final int topStyle, rightStyle, bottomStyle, leftStyle;
  public final javax.baja.gx.BBrush topBrush, rightBrush, bottomBrush, leftBrush;

  /** Paints the border around the rectangle (the stand-in toolkit paints nothing). */
  public void paint(javax.baja.gx.Graphics g, double x, double y, double w, double h) {}

  public boolean isNull() { return s.isEmpty(); }
  @Override public String encodeToString() { return s; }
  @Override public BObject decodeFromString(String s) { return make(s); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBorder.class);

  private final String s;
}
