package com.tridium.workbench.web.browser;

import javax.baja.naming.BOrd;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.view.BWbView;

/**
 * BWebWidget is a workbench view that shows a web (JavaScript) widget, whose script module is its
 * js ord, in an embedded web browser.
 */
public class BWebWidget
  extends BWbView
{
  /** The script module of the widget. */
  public static final Property js = newProperty(0, BOrd.NULL, null);

  public BWebWidget()
  {
    setContent(browser);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebWidget.class);

  public BOrd getJs() { return (BOrd)get(js); }
  public void setJs(BOrd v) { set(js, v, null); }

  /** The browser the widget is shown in. */
  public BWebBrowser getBrowser() { return browser; }

  /** Run the script in the widget's page, on the engine's thread. */
  public void executeScript(String script) { browser.executeScriptAsync(script); }

  /** The page's JavaScript widget (the bajaux widget the page sets up as window.wbWidget). */
  public IJs getJsWidget() { return browser.executeScript("window.wbWidget"); }

  /**
   * A widget with the "forceInitialize" slot (one a PDF export drives) starts its browser engine
   * even in a station.
   */
  @Override
  public void started()
    throws Exception
  {
    super.started();
    if (get("forceInitialize") instanceof javax.baja.sys.BBoolean && ((javax.baja.sys.BBoolean)get("forceInitialize")).getBoolean())
      browser.setForceStationInit(true);
  }

  /** Run the callback once the widget's page has loaded (now, if it has). */
  public void setOnLoaded(Runnable onLoaded) { browser.setOnLoaded(onLoaded); }

  /** Completes once the widget's page has loaded; empty when the widget shows no page. */
  public java.util.Optional<java.util.concurrent.CompletableFuture<Void>> getLoadedFuture()
  {
    return getJs().isNull() && getCurrentValue() == null ? java.util.Optional.empty() : java.util.Optional.of(browser.getLoadedFuture());
  }

  /** The target the widget shows when it is not bound (an export's). */
  public void setCachedOrdTarget(javax.baja.naming.OrdTarget target) { cachedOrdTarget = target; }
  public javax.baja.naming.OrdTarget getCachedOrdTarget() { return cachedOrdTarget; }

  /** Whether the page is closed when the widget stops. */
  public void setCloseOnStop(boolean closeOnStop) { browser.setCloseOnStop(closeOnStop); }

  /** Whether each new engine copies its debugger's URL to the clipboard (niagara.webWidget.debug). */
  public static final boolean DEBUG_DELAY = Boolean.getBoolean("niagara.webWidget.debug");

  private javax.baja.naming.OrdTarget cachedOrdTarget;

  private final BWebBrowser browser = new BWebBrowser();
}
