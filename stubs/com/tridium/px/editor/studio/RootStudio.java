// Stand-in for the px editor's design canvas (com.tridium.px.editor.studio.RootStudio, host code of the
// px editor): the widget that shows the page being edited; it paints nothing here and maps a point of
// a page widget to the page root's coordinates.
package com.tridium.px.editor.studio;

import javax.baja.gx.Point;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class RootStudio extends BWidget
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(RootStudio.class);

  public RootStudio() {}
  public RootStudio(BWidget root) { this.root = root; }

  public BWidget getRoot() { return root; }
  public void setRoot(BWidget root) { this.root = root; }

  /** The point of the widget's coordinates in those of the page root (its ancestors' offsets added). */
  public Point translateToRoot(BWidget w, Point p)
  {
    double x = p.x(), y = p.y();
    for (BWidget c = w; c != null && c != root; c = c.getParentWidget()) { x += c.getX(); y += c.getY(); }
    return new Point(x, y);
  }

  private BWidget root;
}
