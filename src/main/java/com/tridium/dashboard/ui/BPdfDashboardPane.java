/*
 * Renders a dashboard pane in a PDF. fromWidget copies the frozen properties of the source pane,
 * swapping widget values for their PDF forms. paint sizes the content to the pane and runs init
 * before normal painting. getWebWidget is widened so the web widget wrapped by a PDF web widget
 * still counts as content.
 */
package com.tridium.dashboard.ui;

import com.tridium.pdf.BIPdfWidget;
import com.tridium.pdf.PdfUtil;
import com.tridium.workbench.web.browser.BWebWidget;
import com.tridium.workbench.web.browser.pdf.BPdfWebWidget;

import java.util.Optional;

import javax.baja.gx.Graphics;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BValue;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLayout;
import javax.baja.ui.BWidget;

/**
 * PDF agent for a DashboardPane, rendering its web widget content within a PDF.
 */
@NiagaraType(
  agent = @AgentOn(types = {
                             "dashboard:DashboardPane"
                           })
)
@NiagaraSlots
public final class BPdfDashboardPane extends BDashboardPane implements BIPdfWidget
{
  public Type getType() { return TYPE; }
  
  // Only frozen properties are copied; a widget with no PDF form, where PdfUtil returns null,
  // leaves that property unchanged, while other values are copied with newCopy(true).
  public void fromWidget(BWidget widget, PdfOp op)
  {
    // copy the frozen properties, converting child widgets to their PDF form
    widget.getProperties().stream().filter(Slot::isFrozen)
          .forEach(property ->
                   {
                     final BValue val = widget.get(property);
                     if (val instanceof BWidget)
                     {
                       BWidget oldWidget = (BWidget) val;
                       BWidget newWidget = PdfUtil.getWidget(oldWidget, op);
                       if (newWidget != null)
                       {
                         set(property.getName(), newWidget);
                       }
                     }
                     else
                     {
                       set(property.getName(), val.newCopy(true));
                     }
                   });
  }
  
  @Override
  public void paint(final Graphics g)
  {
    // size the content to fill this pane
    getContent().setLayout(BLayout.makeAbs(0, 0, getWidth(), getHeight()));
    // Runs on every paint, so stored dashboard settings are synced onto the widget before it is
    // drawn.
    init();
    super.paint(g);
  }

  protected Optional<BWebWidget> getWebWidget()
  {
    final BWidget w = getContent();
    if (w instanceof BWebWidget) return Optional.of(((BWebWidget) w));
    else if (w instanceof BPdfWebWidget) return Optional.of(((BPdfWebWidget) w).getWebWidget());
    return Optional.empty();
  }

  public static final Type TYPE = Sys.loadType(BPdfDashboardPane.class);
}
