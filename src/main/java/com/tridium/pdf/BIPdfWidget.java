package com.tridium.pdf;

import javax.baja.pdf.PdfOp;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * A widget that can paint into a PDF document. A widget that is not one itself names one as
 * its agent; the agent is built from the widget before it is painted.
 */
public interface BIPdfWidget
  extends BInterface
{
  /**
   * Build this PDF widget from the widget shown on screen.
   */
  void fromWidget(BWidget w, PdfOp op);

  Type TYPE = Sys.loadType(BIPdfWidget.class);
}
