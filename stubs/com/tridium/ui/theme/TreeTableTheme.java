// Stand-in for the UI toolkit's tree table theme (com.tridium.ui.theme.TreeTableTheme).
package com.tridium.ui.theme;

public class TreeTableTheme extends WidgetTheme
{
  public double getExpanderWidth() { return 12; }
  public double getExpanderHeight() { return 12; }
  /** How far in the rows of the depth start. */
  public double getIndent(int depth) { return depth * 16; }
  /** Draw a node's expander (a box with a minus when expanded, a plus when not). */
  public void paintExpander(javax.baja.gx.Graphics g, javax.baja.ui.BWidget widget, double x, double y, boolean expanded)
  {
    g.setBrush(javax.baja.gx.BColor.black);
    g.strokeRect(x, y, getExpanderWidth() - 1, getExpanderHeight() - 1);
    double cy = y + getExpanderHeight() / 2, cx = x + getExpanderWidth() / 2;
    g.strokeLine(x + 2, cy, x + getExpanderWidth() - 3, cy);
    if (!expanded) g.strokeLine(cx, y + 2, cx, y + getExpanderHeight() - 3);
  }
  public javax.baja.gx.BFont getCellFont(javax.baja.ui.table.BTable table) { return getTextFont(); }
  /** The background of a group row. */
  public javax.baja.gx.BBrush getGroupBackground() { return javax.baja.gx.BBrush.makeSolid(javax.baja.gx.BColor.make(224, 224, 224)); }
  public javax.baja.gx.BBrush getTextDisabled() { return javax.baja.gx.BBrush.makeSolid(javax.baja.gx.BColor.gray); }
}
