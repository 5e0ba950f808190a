package com.tridium.workbench.web.browser;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.util.Lexicon;

/**
 * BWebBrowser is the workbench widget that shows web content through an embedded browser engine,
 * the BIWebBrowserImpl widget in its "impl" slot.  The engine shows the browser's ord (or the
 * content loaded into it) and reports back through the fire and set methods here: location,
 * title, progress, history, status, errors and the end of each load.
 */
public class BWebBrowser
  extends BWidget
{
  /** The ord shown. */
  public static final Property ord = newProperty(0, BOrd.NULL, null);
  public BOrd getOrd() { return (BOrd)get(ord); }
  public void setOrd(BOrd v) { set(ord, v, null); }

  public static final Property contextMenuEnabled = newProperty(0, true, null);
  public boolean getContextMenuEnabled() { return getBoolean(contextMenuEnabled); }
  public void setContextMenuEnabled(boolean v) { setBoolean(contextMenuEnabled, v, null); }

  public static final Property showProgressIndicator = newProperty(0, true, null);
  public boolean getShowProgressIndicator() { return getBoolean(showProgressIndicator); }
  public void setShowProgressIndicator(boolean v) { setBoolean(showProgressIndicator, v, null); }

  /** A load ended: true when it succeeded. */
  public static final Topic loaded = newTopic(0, null);
  public void fireLoaded(BBoolean event)
  {
    fire(loaded, event, null);
    loadedFuture.complete(null);
  }

  public static final Topic initialized = newTopic(0, null);
  public void fireInitialized(BValue event) { fire(initialized, event, null); }

  public static final Topic closing = newTopic(0, null);
  public void fireClosing(BValue event) { fire(closing, event, null); }

  public static final Topic statusMsg = newTopic(0, null);
  public void fireStatusMsg(BString event) { fire(statusMsg, event, null); }

  public static final Topic error = newTopic(0, null);
  public void fireError(BString event) { fire(error, event, null); }

  /** The user went to a new page: the shell adds it to its history. */
  public static final Topic appendHistory = newTopic(0, null);
  public void fireAppendHistory(BOrd event) { fire(appendHistory, event, null); }

  public static final Topic back = newTopic(0, null);
  public void fireBack(BValue event) { fire(back, event, null); }

  public static final Topic forward = newTopic(0, null);
  public void fireForward(BValue event) { fire(forward, event, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebBrowser.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BWebBrowser()
  {
    BWidget impl = makeImpl(ENGINES, 0);
    if (impl != null) add("impl", impl);
  }

  /** A new engine of the list from the index on: the first whose class is there. */
  private static BWidget makeImpl(String[] engines, int from)
  {
    for (int i = from; i < engines.length; i++)
    {
      try { return (BWidget)Class.forName(engines[i]).getConstructor().newInstance(); }
      catch (ReflectiveOperationException | LinkageError notThere) {}
    }
    return null;
  }

  /** The engine, or null when there is none. */
  public BIWebBrowserImpl getImpl()
  {
    BObject impl = get("impl");
    return impl instanceof BIWebBrowserImpl ? (BIWebBrowserImpl)impl : null;
  }

  /** Whether the engine could run (preInitialize): set when the browser starts. */
  public boolean isEngineAvailable() { return engineAvailable; }

  /**
   * Whether the engine may start in a station (a PDF export of a web widget forces it); the
   * options handed to the engine's preInitialize.
   */
  public void setForceStationInit(boolean force) { forceStationInit = force; }

  /**
   * The engine is asked whether it can run (preInitialize); when it cannot, the next engine of the
   * list that can takes its place.
   */
  @Override
  public void started()
    throws Exception
  {
    Map<String, String> options = new HashMap<>();
    options.put("forceStationBrowserInit", String.valueOf(forceStationInit));
    BIWebBrowserImpl impl = getImpl();
    engineAvailable = impl != null && impl.preInitialize(options);
    for (int i = 0; !engineAvailable && i < ENGINES.length; i++)
    {
      if (impl != null && ENGINES[i].equals(impl.getClass().getName())) continue;
      BWidget next = makeImpl(ENGINES, i);
      if (next != null && ((BIWebBrowserImpl)next).preInitialize(options))
      {
        if (impl != null) remove("impl");
        add("impl", next);
        impl = (BIWebBrowserImpl)next;
        engineAvailable = true;
      }
    }
    if (engineAvailable)
    {
      impl.setOnLoaded(onLoaded);
      if (dropHandler != null) impl.setDropHandler(dropHandler);
    }
  }

  /** The ord and the engine's options are handed to the engine as they change. */
  @Override
  public void changed(Property p, Context cx)
  {
    BIWebBrowserImpl impl = getImpl();
    if (impl != null && engineAvailable && (p == ord || p == contextMenuEnabled || p == showProgressIndicator))
      impl.browserChanged(p, cx);
  }

////////////////////////////////////////////////////////////////
// Content
////////////////////////////////////////////////////////////////

  /** Show the object (an ord, file, http object, spy page or text) in place of the ord. */
  public void load(BObject object, Context cx)
  {
    if (engineAvailable) getImpl().load(object, cx);
  }

  public void reload()
  {
    if (engineAvailable) getImpl().browserReload();
  }

  public void close()
  {
    if (engineAvailable) getImpl().close();
  }

  /** Run the script in the page: its value (JsNull when no engine runs). */
  public IJs executeScript(String script)
  {
    return engineAvailable ? getImpl().executeScript(script) : JsNull.INSTANCE;
  }

  public void executeScriptAsync(String script)
  {
    if (engineAvailable) getImpl().executeScriptAsync(script);
  }

  /** Run the callback each time the page has loaded. */
  public void setOnLoaded(Runnable r)
  {
    onLoaded = r;
    if (engineAvailable) getImpl().setOnLoaded(r);
  }

  /** Completes once a page has loaded. */
  public CompletableFuture<Void> getLoadedFuture() { return loadedFuture; }

  /** Keep the Java object handed to the page alive while the page shows. */
  public void registerObject(Object o)
  {
    if (engineAvailable) getImpl().registerObject(o);
  }

  public void setDropHandler(IWebBrowserDropHandler handler)
  {
    dropHandler = handler;
    if (engineAvailable) getImpl().setDropHandler(handler);
  }

  /** The URL of the engine's remote debugger, or null. */
  public String getDebugUrl() { return engineAvailable ? getImpl().getDebugUrl() : null; }

  /** Whether the engine writes the page to PDF itself. */
  public boolean supportsNativePdfExport() { return engineAvailable && getImpl().supportsNativePdfExport(); }
  public void exportToNativePdf(PdfOp op) throws Exception
  {
    if (!engineAvailable) throw new UnsupportedOperationException("no browser engine runs");
    getImpl().exportToNativePdf(op);
  }

  /** Whether the page is closed when the widget stops. */
  public void setCloseOnStop(boolean closeOnStop) { this.closeOnStop = closeOnStop; }
  public boolean isCloseOnStop() { return closeOnStop; }

////////////////////////////////////////////////////////////////
// State the engine reports
////////////////////////////////////////////////////////////////

  /** The URL of the page shown ("" before any). */
  public String getLocation() { return location; }
  public void setLocation(String location) { this.location = location == null ? "" : location; }

  /** Whether the page shown was browsed to by a URL (http, https or file), not loaded as content. */
  public boolean isUri()
  {
    return location.startsWith("http:") || location.startsWith("https:") || location.startsWith("file:");
  }

  public String getTitle() { return title; }
  public void setTitle(String title) { this.title = title; }

  /** The load's progress, 0 to 100. */
  public double getProgress() { return progress; }
  public void setProgress(double progress) { this.progress = progress; }

  public boolean isProgressRunning() { return progressRunning; }
  public void setProgressRunning(boolean running) { progressRunning = running; }

  /** The page shown in place of one the whitelist does not allow. */
  public static String getWhitelistBlockedMessage(Context cx)
  {
    return LEX.getText("webBrowser.whitelistBlocked", "This page is blocked: it is not on the list of allowed URLs.");
  }

  /** Run on the web browsers' background thread; a failure is logged. */
  public static void post(Runnable r)
  {
    EXECUTOR.execute(() ->
    {
      try { r.run(); }
      catch (RuntimeException e) { log.log(java.util.logging.Level.WARNING, "Web browser task failed", e); }
    });
  }

  /** Takes drops of marked objects onto the page. */
  public interface IWebBrowserDropHandler
  {
    int doDragOver(TransferContext cx);
    CommandArtifact doDrop(TransferContext cx) throws Exception;
  }

  /** The browser's log, the page's console and the load times (at FINE). */
  public static final Logger log = Logger.getLogger("webBrowser");
  public static final Logger consoleLog = Logger.getLogger("webBrowser.console");
  public static final Logger profileLog = Logger.getLogger("web.browser.profile");

  /** The engines, tried in order: the first that can run shows the pages. */
  private static final String[] ENGINES = {
    "com.tridium.jx.browser.BJxWebBrowserImpl",
    "com.tridium.workbench.web.browser.fx.BFxWebBrowserImpl"
  };

  private static final Lexicon LEX = Lexicon.make("workbench");
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r ->
  {
    Thread t = new Thread(r, "webBrowser");
    t.setDaemon(true);
    return t;
  });

  private volatile String location = "";
  private volatile String title = "";
  private volatile double progress;
  private volatile boolean progressRunning;
  private boolean closeOnStop, forceStationInit, engineAvailable;
  private Runnable onLoaded;
  private IWebBrowserDropHandler dropHandler;
  private final CompletableFuture<Void> loadedFuture = new CompletableFuture<>();
}
