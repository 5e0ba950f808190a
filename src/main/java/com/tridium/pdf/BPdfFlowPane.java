package com.tridium.pdf;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BFlowPane;

/**
 * BPdfFlowPane stacks its children top to bottom, each at its preferred size,
 * for rendering into a PDF document.
 */
public class BPdfFlowPane
  extends BFlowPane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPdfFlowPane.class);

  /** Size the children and place them one below the other. */
  public void setupPane()
  {
    double y = 0, w = 0;
    for (BWidget kid : getChildWidgets())
    {
      if (kid instanceof BPdfGridPane) ((BPdfGridPane)kid).setupPane();
      kid.computePreferredSize();
      kid.setBounds(0, y, kid.getPreferredWidth(), kid.getPreferredHeight());
      y += kid.getPreferredHeight();
      w = Math.max(w, kid.getPreferredWidth());
    }
    setBounds(0, 0, w, y);
  }
}
