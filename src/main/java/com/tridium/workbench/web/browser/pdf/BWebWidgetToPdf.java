/*
 * Exports a web widget to PDF by one of two routes. export uses the browser's native PDF output
 * when the attemptNativePdfExport property allows it and the browser supports it. Otherwise it
 * paints onto a single page. For painting, exportPdf copies the widget, sizes the copy to the
 * page's content area and re-points the copy's bindings at the original targets. It then wraps the
 * copy in a BIPdfAsyncWidget, initializes it, waits the configured delay, paints it and cleans it
 * up.
 */
package com.tridium.workbench.web.browser.pdf;

import com.tridium.pdf.BIPdfAsyncWidget;
import com.tridium.pdf.gx.PdfDocument;
import com.tridium.workbench.shell.BViewTab;
import com.tridium.workbench.web.browser.BWebBrowser;
import com.tridium.workbench.web.browser.BWebWidget;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.gx.Graphics;
import javax.baja.gx.Insets;
import javax.baja.gx.RectGeom;
import javax.baja.gx.Size;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.pdf.BPdfExporter;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BLayout;
import javax.baja.ui.BWidget;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BIWbViewExporter;
import javax.baja.workbench.view.BWbViewBinding;

/**
 * The BWebWidgetToPdf BPdfExporter implementation allows BWebWidget instances
 * to be exported to PDF in the context of a WbShell.
 *
 */
@NiagaraType(agent = @AgentOn(types = { "web:IJavaScriptToPdf" }))
@NiagaraProperties({
  @NiagaraProperty(
    name = "attemptNativePdfExport",
    type = "boolean",
    defaultValue = "true",
    facets = {
      @Facet(name = "BFacets.TRUE_TEXT",  value = "BString.make(\"%lexicon(bajaui:dialog.yes)%\")"),
      @Facet(name = "BFacets.FALSE_TEXT", value = "BString.make(\"%lexicon(bajaui:dialog.no)%\")")
    }
  ),
  @NiagaraProperty(
    name = "delay",
    type = "baja:RelTime",
    defaultValue = "BRelTime.make(BIPdfAsyncWidget.POST_INITIALIZE_DELAY_TIME)",
    facets = {
      @Facet(name = "BFacets.MIN", value = "BRelTime.makeSeconds(0)"),
      @Facet(name = "BFacets.MAX", value = "BRelTime.makeSeconds(60)")
    }
  )
})
public final class BWebWidgetToPdf
  extends BPdfExporter
  implements BIWbViewExporter
{
////////////////////////////////////////////////////////////////
// Property "attemptNativePdfExport"
////////////////////////////////////////////////////////////////

  /**
   * Property "attemptNativePdfExport"
   */
  @SuppressWarnings("unused")
  public static final Property attemptNativePdfExport = newProperty(
    0, true,
    BFacets.make(BFacets.make("trueText",  BString.make("%lexicon(bajaui:dialog.yes)%")),
                 BFacets.make("falseText", BString.make("%lexicon(bajaui:dialog.no)%")))
  );

  // When this is false, export always takes the painting route, even if the browser could produce
  // native PDF.
  public boolean getAttemptNativePdfExport() { return getBoolean(attemptNativePdfExport); }

  public void setAttemptNativePdfExport(boolean v) { setBoolean(attemptNativePdfExport, v, null); }

////////////////////////////////////////////////////////////////
// Property delay
////////////////////////////////////////////////////////////////

  public static final Property delay = newProperty(
    0,
    BRelTime.make(BIPdfAsyncWidget.POST_INITIALIZE_DELAY_TIME),
    BFacets.make(BFacets.make("min", BRelTime.makeSeconds(0)),
                 BFacets.make("max", BRelTime.makeSeconds(60)))
  );
  // The delay ranges from 0 to 60 seconds by its facets. It is slept between initialization and
  // painting, and only when exportPdf is called with runAsyncDelay true.
  public BRelTime getDelay() { return (BRelTime) get(delay); }
  public void setDelay(BRelTime v) { set(delay, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebWidgetToPdf.class);

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  @Override
  public void export(PdfOp pdfOp) throws Exception
  {
    BWebWidget ww = (BWebWidget) pdfOp.get();
    BWebBrowser browser = ww.getBrowser();
    // The painting route builds a new document sized from the op and a fresh BPdfWebWidget, and
    // always runs the delay.
    if (getAttemptNativePdfExport() && browser.supportsNativePdfExport())
    {
      browser.exportToNativePdf(pdfOp);
    }
    else
    {
      PdfDocument doc = new PdfDocument(pdfOp.getOutputStream(), pdfOp.getWidth(), pdfOp.getHeight());
      BIPdfAsyncWidget pdf = new BPdfWebWidget();
      exportPdf(pdfOp, pdf, doc, true);
    }
  }

  public void exportPdf(PdfOp pdfOp, BIPdfAsyncWidget pdf, PdfDocument doc, boolean runAsyncDelay) throws Exception
  {
    Size size = doc.getPageSize();
    Insets m = doc.getMargins();

    double x = m.left;
    double y = m.top;
    // The content area is the page size minus both margins. For example, a page 612 wide with 36
    // margins on each side gives w = 540.
    double w = size.width - (m.left + m.right);
    double h = size.height - (m.top + m.bottom);

    new RectGeom(x, y, w, h);

    BWebWidget ww = (BWebWidget) pdfOp.get();
    // The copy, not the original, is laid out absolutely at 0,0 with size w by h, so it fills
    // exactly the content area.
    BWebWidget copyWw = (BWebWidget) ww.newCopy(true);
    copyWw.setLayout(BLayout.makeAbs(0, 0, w, h));
    copyWw.setPreferredSize(w, h);

    BWidget parentWidget = ww.getParentWidget();
    // Inside a view tab, the copy gets a new view binding to the shell's active ord and target.
    // Otherwise each bound binding's target is pushed onto the copy's binding of the same name.
    // Unbound bindings, and names the copy lacks, are skipped.
    if (parentWidget != null && parentWidget instanceof BViewTab)
    {
      BWbShell shell = ww.getWbShell();
      BWbViewBinding binding = new BWbViewBinding();
      binding.setOrd(shell.getActiveOrd());
      binding.fw(303, shell.getActiveOrdTarget(), null, null, null);
      copyWw.add(null, binding);
      fireBindingUpdated(binding);
    }
    else
    {
      for (BBinding binding : ww.getBindings())
      {
        if (binding.isBound())
        {
          BBinding copyBinding = (BBinding) copyWw.get(binding.getName());
          if (copyBinding != null)
          {
            copyBinding.fw(303, binding.getTarget(), null, null, null);
            fireBindingUpdated(copyBinding);
          }
        }
      }
    }

    pdf.fromWidget(copyWw, pdfOp);

    // The document is started and one page is added before painting. The graphics origin is then
    // moved by the left and top margins, so the widget's 0,0 lands on the content area's corner.
    doc.start();
    doc.addNewPage();
    Graphics g = doc.getGraphics();
    g.translate(x, y);

    try
    {
      // Waits at most ASYNC_WAIT_TIME milliseconds. A timeout, failure or cancellation throws out
      // of exportPdf, skipping paint and doc.end, but the finally block still runs cleanup.
      pdf.initializeAsync().get(BIPdfAsyncWidget.ASYNC_WAIT_TIME, TimeUnit.MILLISECONDS);
      if (runAsyncDelay)
      {
        // The delay property sets the wait, and an interrupt just cuts it short.
        try
        {
          Thread.sleep(getDelay().getMillis());
        }
        catch (Exception e)
        {}
      }
      ((BWidget)pdf).paint(g);
      doc.end();
    }
    finally
    {
      // Cleanup is bounded by the same wait time. If it fails inside the finally block, that
      // failure replaces any exception already in flight.
      pdf.cleanupAsync().get(BIPdfAsyncWidget.ASYNC_WAIT_TIME, TimeUnit.MILLISECONDS);
    }
  }

////////////////////////////////////////////////////////////////
// Private Methods
////////////////////////////////////////////////////////////////

  private static void fireBindingUpdated(BBinding binding)
  {
    // The two try blocks are separate, so a failure in the binding callbacks still lets the
    // widget's bindingsChanged run. Both failures are only logged as warnings and are never
    // rethrown.
    try
    {
      binding.targetChanged();
      binding.fireTargetChanged(null);
    }
    catch (Exception err)
    {
      LOG.log(Level.WARNING, "Firing binding changed callbacks", err);
    }

    try
    {
      binding.getWidget().bindingsChanged();
    }
    catch (Exception err)
    {
      LOG.log(Level.WARNING, "Firing widget bindings changed callbacks", err);
    }
  }

////////////////////////////////////////////////////////////////
// Log
////////////////////////////////////////////////////////////////

  private static final Logger LOG = Logger.getLogger("webWidgetToPdf");
}
