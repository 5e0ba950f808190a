// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): one browser: the page it shows and the listeners and handlers of the page. The stand-in renders
// and scripts nothing: a load asks the load handler, takes the text of the URL (from the protocol
// handler of its scheme, else read from the URL), fires the load, script context and title events
// and keeps the page's window object; scripts are kept in the order run, and a script naming a
// window property ("window", "window.a.b") gives its value.
package com.teamdev.jxbrowser.chromium;

import com.teamdev.jxbrowser.chromium.events.ConsoleListener;
import com.teamdev.jxbrowser.chromium.events.FailLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.FinishLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.LoadListener;
import com.teamdev.jxbrowser.chromium.events.ProvisionalLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.RenderListener;
import com.teamdev.jxbrowser.chromium.events.ScriptContextEvent;
import com.teamdev.jxbrowser.chromium.events.ScriptContextListener;
import com.teamdev.jxbrowser.chromium.events.StatusListener;
import com.teamdev.jxbrowser.chromium.events.TitleEvent;
import com.teamdev.jxbrowser.chromium.events.TitleListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Browser
{
  public Browser() { this(BrowserType.LIGHTWEIGHT, BrowserContext.defaultContext()); }

  public Browser(BrowserType type, BrowserContext context)
  {
    this.type = type;
    this.context = context;
  }

  public BrowserType getType() { return type; }
  public BrowserContext getContext() { return context; }
  public CookieStorage getCookieStorage() { return context.getCookieStorage(); }
  public CacheStorage getCacheStorage() { return cache; }

////////////////////////////////////////////////////////////////
// Loading
////////////////////////////////////////////////////////////////

  /** Load the URL, unless the load handler cancels it. */
  public void loadURL(String url)
  {
    checkDisposed();
    if (loadHandler != null && loadHandler.onLoad(new LoadParams(url, LoadParams.LoadType.Other))) return;
    String text;
    try { text = read(url); }
    catch (IOException e)
    {
      this.url = url;
      FailLoadingEvent event = new FailLoadingEvent(this, url, true, e.toString());
      for (LoadListener l : loadListeners) dispatch(() -> l.onFailLoadingFrame(event));
      return;
    }
    show(url, text);
  }

  /** Show the HTML text (its URL is about:blank). */
  public void loadHTML(String html)
  {
    checkDisposed();
    show("about:blank", html);
  }

  public void reload()
  {
    if (url.equals("about:blank")) show(url, html);
    else loadURL(url);
  }

  public void stop() { loading = false; }

  public boolean isLoading() { return loading; }
  public String getURL() { return url; }
  public String getHTML() { return html; }
  public String getTitle() { return title; }

  /** Run the step, then wait for the main frame of the page it loads (loads end before they return here). */
  public static void invokeAndWaitFinishLoadingMainFrame(Browser browser, Callback<Browser> step) { step.invoke(browser); }

  private void show(String url, String html)
  {
    loading = true;
    this.url = url;
    this.html = html;
    ProvisionalLoadingEvent provisional = new ProvisionalLoadingEvent(this, url, true, false);
    for (LoadListener l : loadListeners) dispatch(() -> l.onProvisionalLoadingFrame(provisional));
    window = new JSObject();
    ScriptContextEvent context = new ScriptContextEvent(this);
    for (ScriptContextListener l : scriptContextListeners) dispatch(() -> l.onScriptContextCreated(context));
    Matcher m = TITLE.matcher(html);
    title = m.find() ? m.group(1).trim() : url;
    TitleEvent titled = new TitleEvent(this, title);
    for (TitleListener l : titleListeners) dispatch(() -> l.onTitleChange(titled));
    loading = false;
    FinishLoadingEvent finished = new FinishLoadingEvent(this, url, true);
    for (LoadListener l : loadListeners) dispatch(() -> l.onFinishLoadingFrame(finished));
  }

  /** Tell a listener of an event: what it throws is logged, and the other listeners are still told. */
  private static void dispatch(Runnable call)
  {
    try { call.run(); }
    catch (RuntimeException e) { java.util.logging.Logger.getLogger("chromium").log(java.util.logging.Level.WARNING, "listener failed", e); }
  }

  /** The text of the URL: from the protocol handler of its scheme, when that answers, else the URL's own. */
  private String read(String url)
    throws IOException
  {
    int colon = url.indexOf(':');
    ProtocolHandler handler = colon < 0 ? null : context.getProtocolService().getProtocolHandler(url.substring(0, colon));
    URLResponse response = handler == null ? null : handler.onRequest(new URLRequest("GET", url));
    if (response != null) return new String(response.getData(), StandardCharsets.UTF_8);
    if (url.equals("about:blank")) return "";
    try (InputStream in = new URL(url).openStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
  }

////////////////////////////////////////////////////////////////
// Scripts
////////////////////////////////////////////////////////////////

  /** Run the script: a window property path gives its value, any other script undefined. */
  public synchronized JSValue executeJavaScriptAndReturnValue(String script)
  {
    checkDisposed();
    scripts.add(script);
    String s = script.trim();
    if (s.endsWith(";")) s = s.substring(0, s.length() - 1).trim();
    if (!PATH.matcher(s).matches()) return JSValue.createUndefined();
    JSValue v = window;
    String[] names = s.split("\\.");
    for (int i = 1; i < names.length; i++)
    {
      if (!v.isObject()) return JSValue.createUndefined();
      v = v.asObject().getProperty(names[i]);
    }
    return v;
  }

  public void executeJavaScript(String script) { executeJavaScriptAndReturnValue(script); }

  /** The scripts run in the page so far. */
  public synchronized List<String> getScripts() { return new ArrayList<>(scripts); }

////////////////////////////////////////////////////////////////
// Look
////////////////////////////////////////////////////////////////

  public void zoomIn() { zoom++; }
  public void zoomOut() { zoom--; }
  public void zoomReset() { zoom = 0; }
  public double getZoomLevel() { return zoom; }

  /** The address of the remote debugger, when the engine was started with a debugging port; else null. */
  public String getRemoteDebuggingURL()
  {
    for (String s : BrowserPreferences.getChromiumSwitches())
      if (s.startsWith("--remote-debugging-port=")) return "http://localhost:" + s.substring(s.indexOf('=') + 1) + "/json";
    return null;
  }

  /** Print the page: the print handler sets the job up; a job to a PDF file writes that file. */
  public void print()
  {
    if (printHandler == null) return;
    PrintJob job = new PrintJob();
    if (printHandler.onPrint(job) != PrintStatus.CONTINUE) return;
    PrintSettings settings = job.getPrintSettings();
    if (settings.isPrintToPDF() && settings.getPDFFilePath() != null)
    {
      try (OutputStream out = new java.io.FileOutputStream(settings.getPDFFilePath()))
      {
        out.write(PDF.getBytes(StandardCharsets.US_ASCII));
      }
      catch (IOException e) { throw new BrowserException("cannot print to " + settings.getPDFFilePath() + ": " + e); }
    }
    job.finished();
  }

////////////////////////////////////////////////////////////////
// Life
////////////////////////////////////////////////////////////////

  public void dispose() { disposed = true; loading = false; }
  public boolean isDisposed() { return disposed; }

  private void checkDisposed() { if (disposed) throw new IllegalStateException("the browser is disposed"); }

////////////////////////////////////////////////////////////////
// Listeners and handlers
////////////////////////////////////////////////////////////////

  public void addLoadListener(LoadListener l) { loadListeners.add(l); }
  public void removeLoadListener(LoadListener l) { loadListeners.remove(l); }
  public void addTitleListener(TitleListener l) { titleListeners.add(l); }
  public void removeTitleListener(TitleListener l) { titleListeners.remove(l); }
  public void addStatusListener(StatusListener l) { statusListeners.add(l); }
  public void removeStatusListener(StatusListener l) { statusListeners.remove(l); }
  public void addConsoleListener(ConsoleListener l) { consoleListeners.add(l); }
  public void removeConsoleListener(ConsoleListener l) { consoleListeners.remove(l); }
  public void addRenderListener(RenderListener l) { renderListeners.add(l); }
  public void removeRenderListener(RenderListener l) { renderListeners.remove(l); }
  public void addScriptContextListener(ScriptContextListener l) { scriptContextListeners.add(l); }
  public void removeScriptContextListener(ScriptContextListener l) { scriptContextListeners.remove(l); }

  public void setDialogHandler(DialogHandler h) { dialogHandler = h; }
  public DialogHandler getDialogHandler() { return dialogHandler; }
  public void setPopupHandler(PopupHandler h) { popupHandler = h; }
  public PopupHandler getPopupHandler() { return popupHandler; }
  public void setDownloadHandler(DownloadHandler h) { downloadHandler = h; }
  public DownloadHandler getDownloadHandler() { return downloadHandler; }
  public void setLoadHandler(LoadHandler h) { loadHandler = h; }
  public LoadHandler getLoadHandler() { return loadHandler; }
  public void setPrintHandler(PrintHandler h) { printHandler = h; }

  private static final Pattern TITLE = Pattern.compile("<title>([^<]*)</title>", Pattern.CASE_INSENSITIVE);
  private static final Pattern PATH = Pattern.compile("window(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");
  /** An empty one-page PDF document. */
  private static final String PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
    + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]>>endobj\n"
    + "trailer<</Root 1 0 R>>\n%%EOF\n";

  private final BrowserType type;
  private final BrowserContext context;
  private final CacheStorage cache = new CacheStorage();
  private final List<LoadListener> loadListeners = new CopyOnWriteArrayList<>();
  private final List<TitleListener> titleListeners = new CopyOnWriteArrayList<>();
  private final List<StatusListener> statusListeners = new CopyOnWriteArrayList<>();
  private final List<ConsoleListener> consoleListeners = new CopyOnWriteArrayList<>();
  private final List<RenderListener> renderListeners = new CopyOnWriteArrayList<>();
  private final List<ScriptContextListener> scriptContextListeners = new CopyOnWriteArrayList<>();
  private final List<String> scripts = new ArrayList<>();
  private volatile DialogHandler dialogHandler;
  private volatile PopupHandler popupHandler;
  private volatile DownloadHandler downloadHandler;
  private volatile LoadHandler loadHandler;
  private volatile PrintHandler printHandler;
  private volatile JSObject window = new JSObject();
  private volatile String url = "about:blank";
  private volatile String html = "";
  private volatile String title = "";
  private volatile boolean loading, disposed;
  private volatile double zoom;
}
