package com.tridium.pdf;

import javax.baja.pdf.PdfOp;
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
  implements BIPdfWidget
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPdfFlowPane.class);

  /** A flow pane made directly holds what its maker adds; subclasses build from the widget. */
  public void fromWidget(BWidget w, PdfOp op) {}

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
