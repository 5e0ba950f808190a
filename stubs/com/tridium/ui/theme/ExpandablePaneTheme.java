// Stand-in for the UI toolkit's expandable pane theme (com.tridium.ui.theme): draws the expander
// button plainly: a box with a minus when expanded, a plus when not.
package com.tridium.ui.theme;

import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BWidget;

public class ExpandablePaneTheme extends WidgetTheme
{
  public void paintButton(Graphics g, BWidget pane, RectGeom r, boolean expanded, boolean mouseOver)
  {
    g.setBrush(BColor.black);
    g.strokeRect(r.x, r.y, r.width - 1, r.height - 1);
    double cx = r.x + r.width / 2, cy = r.y + r.height / 2;
    g.strokeLine(r.x + 2, cy, r.x + r.width - 3, cy);
    if (!expanded) g.strokeLine(cx, r.y + 2, cx, r.y + r.height - 3);
  }
}
