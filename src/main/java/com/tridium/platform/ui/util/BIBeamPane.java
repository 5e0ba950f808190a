package com.tridium.platform.ui.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BEdgePane;

/**
 * An edge pane whose top and bottom children span the full width, whose
 * center child is centered at its preferred width, and whose left and right
 * children fill the space beside the center.
 */
public class BIBeamPane
  extends BEdgePane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIBeamPane.class);

////////////////////////////////////////////////////////////////
// child management
////////////////////////////////////////////////////////////////

/**
 * Relayout unless the child is the left or right widget.
 */
public void childCalledRelayout(BWidget child)
{
  // Left and right are sized only from the pane and the center, never from their own preferred
  // size, so their relayout requests are dropped.
  if (child != getLeft() && child != getRight())
  {
    relayout();
    return;
  }
}

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

/**
 * Simple layout algorithm that ignores insets: top and bottom get their
 * preferred heights, the center gets its preferred width in the middle,
 * and left and right fill the remaining width on either side.
 */
public void doLayout(BWidget[] kids)
{
  double w = getWidth();
  double h = getHeight();
  
  double top = 0;
  double bottom = h;
  // Width 200 with a center preferring 80 puts the center at 60..140, left at 0..60 and right at
  // 140..200.
  double cl = w / 2;
  double cr = cl;

  BWidget child;
  if (!(child = getTop()).isNull() && child.isVisible())
  {
    child.computePreferredSize();
    // Clamping keeps top and bottom from overlapping. In height 100, a top of 30 and a bottom of
    // 20 leave rows 30..80 for the middle.
    double ch = Math.min(bottom - top, child.getPreferredHeight());
    child.setBounds(0, top, w, ch);
    top += ch;
  }

  if (!(child = getBottom()).isNull() && child.isVisible())
  {
    child.computePreferredSize();
    double ch = Math.min(bottom - top, child.getPreferredHeight());
    child.setBounds(0, bottom - ch, w, ch);
    bottom -= ch;
  }

  if (!(child = getCenter()).isNull() && child.isVisible())
  {
    child.computePreferredSize();
    // A center wider than the pane takes the full width and leaves left and right zero wide.
    double cw = Math.min(w, child.getPreferredWidth());
    cl -= cw / 2;
    cr += cw / 2;
    child.setBounds(cl, top, cw, bottom - top);
  }

  if (!(child = getLeft()).isNull() && child.isVisible())
  {
    child.setBounds(0, top, cl, bottom - top);
  }
  
  if (!(child = getRight()).isNull() && child.isVisible())
  {
    child.setBounds(cr, top, w - cr, bottom - top);
  }
}

}
