/*
 * Lets the PDF exporter drive a web widget through the asynchronous widget contract. fromWidget
 * must run first, because it captures the widget and the op; webWidget is null until then.
 * initializeAsync then sizes, starts and lays out the widget. paint, computePreferredSize and
 * doLayout forward to it, and cleanupAsync stops it. Every call that touches the wrapped widget
 * runs inside UiEnv invokeWaitAndProcess.
 */
package com.tridium.workbench.web.browser.pdf;

import com.tridium.pdf.BIPdfAsyncWidget;
import com.tridium.ui.UiEnv;
import com.tridium.workbench.web.browser.BWebWidget;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.baja.gx.Graphics;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * The {@code BPdfWebWidget} class uses a new instance of BWebWidget as
 * a proxy to the one that's being exported to PDF.
 *
 */
@NiagaraType(agent = @AgentOn(types = "workbench:WebWidget"))
public final class BPdfWebWidget
  extends BWidget
  implements BIPdfAsyncWidget
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BPdfWebWidget.class);

  /**
   * Puts a fresh copy into the original's slot in its parent, if it has one, so the passed widget
   * can be driven for export without the live view keeping it in place.
   */
  @Override
  public void fromWidget(BWidget w, PdfOp op)
  {
    this.webWidget = (BWebWidget) w;
    if (webWidget.getParent() != null)
    {
      BWebWidget temp = (BWebWidget) webWidget.newCopy(true);
      webWidget.getParent().asComponent().set(webWidget.getPropertyInParent(), temp);
    }

    webWidget.setCachedOrdTarget(op);
    setLayout(w.getLayout());
  }

  @Override
  public CompletableFuture<Void> initializeAsync()
  {
    // This future completes only after the widget's loaded future does, and fails with that
    // future's error. It is cancelled when the widget offers no loaded future, so a caller's get()
    // then throws CancellationException.
    CompletableFuture<Void> completableFuture = new CompletableFuture<>();
    UiEnv.get().invokeWaitAndProcess(
      () ->
      {
        webWidget.setSize(getWidth(), getHeight());
        // The null checks keep a second initialization from adding the same dynamic slot again.
        if (webWidget.get("forceInitialize") == null)
          webWidget.add("forceInitialize", BBoolean.TRUE);
        if (webWidget.get("exporting") == null)
          webWidget.add("exporting", BBoolean.TRUE, 1073741831);
        webWidget.setCloseOnStop(true);
        BObject currentValue = webWidget.getCurrentValue();
        if (currentValue != null) webWidget.loadValue(currentValue);
        webWidget.start();

        // The web widget is laid out and then each direct child, so the size set above reaches the
        // content before loading is awaited.
        webWidget.relayout();
        webWidget.layout();
        for (BWidget w : webWidget.getChildWidgets())
        {
          w.relayout();
          w.layout();
        }

        Optional<CompletableFuture<Void>> loaded = webWidget.getLoadedFuture();
        if (loaded.isPresent())
        {
          loaded.get().whenComplete((arg, err) -> {
            if (err != null) completableFuture.completeExceptionally(err);
            else
            {
              // Layout runs again once loading finishes, before the future completes and the
              // exporter goes on to paint.
              webWidget.relayout();
              webWidget.layout();
              completableFuture.complete(null);
            }
          });
        }
        else completableFuture.cancel(false);
      });


    return completableFuture;
  }

  @Override
  public CompletableFuture<Void> cleanupAsync()
  {
    CompletableFuture<Void> completableFuture = new CompletableFuture<>();
    UiEnv.get().invokeWaitAndProcess(() -> {
      webWidget.deactivated();
      webWidget.stop();
      completableFuture.complete(null);
    });

    return completableFuture;
  }

  @Override
  public void paint(Graphics g)
  {
    // The caller blocks until the UI-thread work that paints the web widget onto g has run.
    UiEnv.get().invokeWaitAndProcess(() -> webWidget.paint(g));
  }

  @Override
  public void computePreferredSize()
  {
    UiEnv.get().invokeWaitAndProcess(() -> {
      webWidget.computePreferredSize();
      // The wrapper reports the same preferred size the web widget just computed.
      setPreferredSize(webWidget.getPreferredWidth(), webWidget.getPreferredHeight());
    });
  }

  @Override
  public void doLayout(BWidget[] children)
  {
    // The web widget fills this wrapper's current bounds, starting at its own origin.
    UiEnv.get().invokeWaitAndProcess(() -> webWidget.setBounds(0, 0, getWidth(), getHeight()));
  }

  public BWebWidget getWebWidget()
  {
    return webWidget;
  }

  private BWebWidget webWidget;
}
