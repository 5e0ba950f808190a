package com.tridium.workbench.web.browser;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BWebBrowser is the workbench widget that shows web content through an embedded browser engine.
 * Scripts asked for before the page has loaded run once it has.
 */
public class BWebBrowser
  extends BWidget
{
  public BWebBrowser() {}

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebBrowser.class);

  /** Run the script in the page, now when it has loaded, else once it has. */
  public synchronized void executeScript(String script)
  {
    if (loaded) run(script);
    else pendingScripts.add(script);
  }

  /** Run the callback once the page has loaded (now, if it has). */
  public synchronized void setOnLoaded(Runnable r)
  {
    onLoaded = r;
    if (loaded && r != null) r.run();
  }

  /** Completes once the page has loaded. */
  public java.util.concurrent.CompletableFuture<Void> getLoadedFuture() { return loadedFuture; }

  /** Whether the page is closed when the widget stops. */
  public void setCloseOnStop(boolean closeOnStop) { this.closeOnStop = closeOnStop; }
  public boolean isCloseOnStop() { return closeOnStop; }

  /** Whether the engine writes the page to PDF itself: the stand-in's engine cannot. */
  public boolean supportsNativePdfExport() { return false; }
  public void exportToNativePdf(javax.baja.pdf.PdfOp op) throws Exception
  {
    throw new UnsupportedOperationException("the browser engine cannot write PDF");
  }

  /** The engine finished loading the page: run the pending scripts, then the callback. */
  public void fireLoaded()
  {
    List<String> scripts;
    Runnable r;
    synchronized (this)
    {
      loaded = true;
      scripts = new ArrayList<>(pendingScripts);
      pendingScripts.clear();
      r = onLoaded;
    }
    scripts.forEach(this::run);
    if (r != null) r.run();
    loadedFuture.complete(null);
  }

  /** The scripts run in the page so far. */
  public synchronized String[] getExecutedScripts() { return executed.toArray(new String[0]); }

  private void run(String script) { synchronized (this) { executed.add(script); } }

  /** Logs the time pages take to load (at FINE). */
  public static final Logger profileLog = Logger.getLogger("web.browser.profile");

  private boolean loaded, closeOnStop;
  private final java.util.concurrent.CompletableFuture<Void> loadedFuture = new java.util.concurrent.CompletableFuture<>();
  private Runnable onLoaded;
  private final List<String> pendingScripts = new ArrayList<>();
  private final List<String> executed = new ArrayList<>();
}
