package com.tridium.workbench.web.browser.fx;

import com.tridium.pdf.gx.PdfGraphics;
import com.tridium.security.UrlWhitelist;
import com.tridium.ui.fx.BFxWidget;
import com.tridium.workbench.shell.BFontSize;
import com.tridium.workbench.shell.BGeneralOptions;
import com.tridium.workbench.shell.BNiagaraWbWebShell;
import com.tridium.workbench.web.browser.BIWebBrowserImpl;
import com.tridium.workbench.web.browser.BWebBrowser;
import com.tridium.workbench.web.browser.BWebWidget;
import com.tridium.workbench.web.browser.BrowserUtil;
import com.tridium.workbench.web.browser.IJs;
import com.tridium.workbench.web.browser.audio.AudioPlayer;
import com.tridium.workbench.web.browser.fx.debug.FxWebBrowserDebugServer;
import com.tridium.workbench.web.browser.fx.interop.Console;
import com.tridium.workbench.web.browser.fx.interop.FxBroadcastChannel;
import com.tridium.workbench.web.browser.interop.BroadcastChannel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.FadeTransition;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;
import javafx.util.Duration;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.FileUtil;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BProgressDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.transfer.Clipboard;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.swing.SwingUtilities;

import sun.net.www.protocol.https.Handler;

/**
 * This is the JavaFX component which implements the webbrowser
 *
 */
public final class BFxWebBrowserImpl extends BFxWidget
  implements BIWebBrowserImpl
{
  public Type getType() { return TYPE; }
  /**
   * Type handle loaded once for this class and returned by getType, so the framework sees
   * instances as this widget type.
   */
  public static final Type TYPE = Sys.loadType(BFxWebBrowserImpl.class);


  /*
   * Interface implementation methods
   */

  /**
   * Before the widget can be constructed, check if JavaFX is even enabled
   */
  @Override
  public boolean preInitialize(Map<String,String> options)
  {
    // Unless the options map holds forceStationBrowserInit equal to exactly "true" (the check is
    // case-sensitive, so "TRUE" does not count), a station process refuses to initialize. A
    // missing key defaults to "" and so counts as not forced.
    if(!options.getOrDefault("forceStationBrowserInit", "").equals(Boolean.TRUE.toString()))
    {
      if(Sys.isStation())
      {
        return false;
      }
    }
    // Loading javafx.scene.Node only checks that the JavaFX classes can be resolved. Any
    // Throwable, including NoClassDefFoundError, makes this return false.
    try
    {
      // hack: do not launch javafx toolkit
      Class.forName("javafx.scene.Node");
      return true;
    }
    catch(Throwable e)
    {
      return false;
    }
  }

  /**
   * Called from component life cycle when the following properties on the browser
   * change: ord, contextMenuEnabled, showProgressIndicator
   */
  @Override
  public void browserChanged(Property prop, Context cx)
  {
    // An ord change reloads only when no explicit content was set through load(BObject, Context),
    // since that content wins over the ord. The context is stored on the FX thread just before
    // load() so that load() reads it.
    if (prop == BWebBrowser.ord && content == null)
    {
      postfx(() ->
        {
          context = cx; // save for later
          load();
        });
    }
    else if(prop == BWebBrowser.contextMenuEnabled)
    {
      // Before the engine is initialized nothing is posted, because initWebView applies the
      // context-menu flag itself.
      if(webEngInit)
      {
        postfx(() -> webView.setContextMenuEnabled(getBrowser().getContextMenuEnabled()));
      }
    }
    else if(prop == BWebBrowser.showProgressIndicator)
    {
      // Runs whichever way the flag changed. Stopping the fade and forcing opacity to 0 lets
      // opacityListener hide the overlay pane.
      if(webEngInit && progressTransition != null && progressPane != null)
      {
        postfx(() ->
          {
            progressTransition.stop();
            progressPane.setOpacity(0.0);
          });
      }
    }
  }

  /**
   * The browser is being stopped, unhook listeners
   */
  @SuppressWarnings("NonAtomicOperationOnVolatileField")
  @Override
  public void stopped() throws Exception
  {
    // Without an initialized engine no listeners were added, so there is nothing to unhook.
    // dropHandler is cleared at once on the calling thread so drags are refused before the posted
    // teardown runs.
    if (webEngInit)
    {
      dropHandler = null;

      BWebBrowser browser = getBrowser();
      browser.fireClosing(null);

      postfx(() ->
      {
        if (log.isLoggable(Level.FINE)) log.fine("FxBrowser stopped");

        // Listeners are removed by reference, so each field must still hold the same instance that
        // initWebView added; otherwise the old listener stays attached.
        WebEngine engine = webView.getEngine();
        engine.setOnAlert(null);
        engine.setConfirmHandler(null);
        engine.setPromptHandler(null);
        engine.setOnStatusChanged(null);
        engine.locationProperty().removeListener(locationListener);
        engine.getLoadWorker().workDoneProperty().removeListener(workDoneListener);
        engine.getLoadWorker().runningProperty().removeListener(progressListener);
        engine.getLoadWorker().exceptionProperty().removeListener(loadExceptionListener);
        engine.getLoadWorker().messageProperty().removeListener(loadMessageListener);
        engine.titleProperty().removeListener(titleListener);
        engine.getHistory().currentIndexProperty().removeListener(historyIndexListener);
        engine.getHistory().getEntries().removeListener(historyEntryListener);
        engine.getLoadWorker().stateProperty().removeListener(loadStateListener);
        progressPane.opacityProperty().removeListener(opacityListener);

        // The WebView keeps its page unless the browser asks to close on stop. close() also
        // detaches interop and blanks the engine.
        if (browser.isCloseOnStop())
          close();

        detachInterop();
        FxWebBrowserDebugServer.disconnect(webView);
      });
    }
  }

  /**
   * The browser is being closed
   */
  @SuppressWarnings("NonAtomicOperationOnVolatileField")
  @Override
  public void close()
  {
    // The closed flag makes close run its body once. The flag is never reset in this class, so
    // later calls return immediately.
    if (closed) return;

    closed = true;

    // Clearing registeredObjects on the next line drops the references that kept JS-bound Java
    // objects reachable, so they can be collected.
    detachInterop();

    // clear functions and references
    registeredObjects.clear();

    postfx(() ->
    {
      // release memory
      WebEngine engine = webView.getEngine();
      AccessController.doPrivileged((PrivilegedAction<Void>) () ->
      {
        // we must be privileged to call "load", else we get an access exception
        engine.load(BLANK_PAGE_URL);
        return null;
      });

      if (log.isLoggable(Level.FINE)) log.fine("FxBrowser close");

      // With the niagara.enableWebViewCache system property set, the blanked WebView goes into the
      // static pool for createNode to reuse. The contains check keeps it from being pooled twice.
      // Without the property the view is just left for garbage collection.
      if (enableWebViewCache)
      {
        synchronized (webViewCache)
        {
          if (!webViewCache.contains(webView))
            webViewCache.add(webView);

          if (log.isLoggable(Level.FINE)) log.fine("FxBrowser to cache");
        }
      }
      else
      {
        if (log.isLoggable(Level.FINE)) log.fine("FxBrowser disposed");
      }

      // Cleared on the FX thread after blanking, so later browserChanged, reload and drag calls
      // are ignored. If fxInitialized runs again, it performs a fresh load.
      webEngInit = false;
    });
  }

  /**
   * Override {@link BWidget#paint} to use snapshot image if a PdfGraphics is used
   * because the fx components can't be serialized to PDF
   */
  @Override
  public void paint(Graphics g)
  {
    // Only PDF output uses the snapshot path. snapshot().get() blocks until the image is ready,
    // and the result is cast to BImage and drawn at the origin.
    if (!(g instanceof PdfGraphics))
    {
      super.paint(g);
      return;
    }

    try
    {
      g.drawImage((BImage) snapshot().get(), 0, 0);
    }
    catch (InterruptedException | ExecutionException e)
    {
      log.log(Level.SEVERE, "Could not render WebWidget PDF image", e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void browserReload()
  {
    // A reload is only posted once the engine is initialized.
    if (webEngInit)
    {
      // flag reload as 'userCancelled' because we want to set this so we don't
      // interpret a CANCELLED (actually interrupted) load as a file download scenario
      postfx(() ->
      {
        userCancelled = true;
        webView.getEngine().reload();
      });
    }
  }

  /*
   * Load webpage and JS interop initialization
   */

  /**
   * Creates the native control and it's WebEngine
   */
  @Override
  public Node createNode()
  {
    // The StackPane layers the web view underneath and the progress overlay on top.
    StackPane pane = new StackPane();

    synchronized (webViewCache)
    {
      // The pool is a static list shared by all instances and is locked on itself both here and in
      // close. Reuse always takes the first entry.
      if (webViewCache.isEmpty())
      {
        this.webView = new WebView();

        // With DEBUG_DELAY the debugger URL is put on the clipboard and printed. getDebugUrl can
        // return null if no debug server attaches.
        if(BWebWidget.DEBUG_DELAY)
        {
          String debugUrl = getDebugUrl();
          Clipboard.getDefault().setContents(TransferEnvelope.make(debugUrl));
          System.out.println("debug URL Copied to Clipboard:");
          System.out.println(debugUrl);
        }

        // bump everything up slightly for the large font size option
        // Don't do it if we're in Station though...
        if(!Sys.isStation() && BGeneralOptions.make().getFontSize() == BFontSize.large)
        {
          // The 1.1 scale is applied only to newly created views. A pooled view keeps whatever
          // scale it was created with.
          this.webView.setFontScale(1.1);
        }

        if (log.isLoggable(Level.FINE)) log.fine("FxBrowser new");
      }
      else
      {
        this.webView = webViewCache.remove(0);
        if (log.isLoggable(Level.FINE)) log.fine("FxBrowser from cache");
      }
    }

    // keep no entries in the webkit history
    this.webView.getEngine().getHistory().setMaxSize(0);
    // The web view is added first, so it sits beneath the overlay.
    pane.getChildren().add(webView);

    // The bar starts hidden at 0. progressListener makes it visible when a load starts running.
    progress = new ProgressBar(0.0);
    progress.setVisible(false);

    // A half-transparent white overlay holds the bar. It is visible only if the browser's
    // showProgressIndicator was set when the node was created.
    progressPane = new BorderPane();
    progressPane.setStyle("-fx-background-color: rgba(255, 255, 255, 0.5);");
    progressPane.setCenter(progress);
    progressPane.setVisible(getBrowser().getShowProgressIndicator());
    pane.getChildren().add(progressPane);

    // A 300 ms fade from opacity 1 to 0 is replayed at each load end. When opacity reaches 0,
    // opacityListener hides the pane.
    progressTransition = new FadeTransition(Duration.millis(300), progressPane);
    progressTransition.setFromValue(1.0);
    progressTransition.setToValue(0.0);

    return pane;
  }

  /**
   * Called on the fx thread, so calls on the webEngine are safe here
   */
  @Override
  protected void fxInitialized()
  {
    // Listeners are wired before the first load so that the initial load's state, title and
    // history events are observed.
    initWebView(webView);

    // Perform one-time initialization when node is first loaded into scene graph
    if (!webEngInit)
    {
      // Setting the flag before load() lets later browserChanged and reload calls act, and stops
      // this branch from loading a second time.
      this.webEngInit = true;
      load();
    }

    // Initialization is announced on the BWidget thread after the first load has been started.
    BWidget.invokeLater(() -> getBrowser().fireInitialized(null));
  }

  /**
   * One time intialize of webView
   */
  private void initWebView(WebView view)
  {
    // URL handlers are installed once per JVM, guarded by a static flag.
    registerCustomUrlHandlers();
    // Applies the browser's current context-menu setting; later changes arrive through
    // browserChanged.
    view.setContextMenuEnabled(getBrowser().getContextMenuEnabled());

    WebEngine engine = view.getEngine();
    // Alerts are shown asynchronously. A confirm returns true only when BDialog.confirm yields 4.
    // The prompt result is returned straight to the page.
    engine.setOnAlert(event -> BWidget.invokeLater(() -> BDialog.info(this, event.getData())));
    engine.setConfirmHandler(message -> BDialog.confirm(this, message) == 4);
    engine.setPromptHandler(promptData -> BDialog.prompt(this, "", promptData.getMessage(), 20));
    // Null or empty status texts are dropped; the rest are sent to the browser as status messages.
    engine.setOnStatusChanged(event ->
    {
      String msg = (String) event.getData();
      if (msg != null && !msg.isEmpty())
        BWidget.invokeLater(() -> getBrowser().fireStatusMsg(BString.make(msg)));
    });

    // A location that fails the whitelist is not forwarded to the browser. onLoaded is cleared so
    // it won't run for the replacement page, then about:blank and the blocked message are loaded.
    // Blank and empty locations always pass isWhitelisted, so the replacement load does not
    // trigger another block.
    locationListener = (observable, oldLocation, newLocation) ->
    {
      if (!isWhitelisted(newLocation))
      {
        onLoaded = null;

        // load a blank page, then show the blocked message
        engine.load(BLANK_PAGE_URL);
        engine.loadContent(BWebBrowser.getWhitelistBlockedMessage(context));
        return;
      }

      BWidget.invokeLater(() -> getBrowser().setLocation(newLocation));
    };
    engine.locationProperty().addListener(locationListener);

    // workDone runs from 0 to 100, with -1 for unknown. Any non-zero value, including -1, makes
    // the overlay fully opaque. For example, 45 sets the browser progress to 45 and the bar to
    // 0.45, while -1 sets both to 0.
    workDoneListener = (observable, oldNumber, newNumber) ->
    {
      double val = newNumber.doubleValue();
      if (getBrowser().getShowProgressIndicator())
      {
        if (val != 0)
        {
          progressTransition.stop();
          progressPane.setOpacity(1.0);
        }
      }
      double newVal = val == -1.0 ? 0.0 : val;

      // treat an unknown amount of work (-1) as no progress
      BWidget.invokeLater(() -> getBrowser().setProgress(newVal));


      if (getBrowser().getShowProgressIndicator())
      {
        progress.setProgress(newVal / 100.0);
      }
    };
    engine.getLoadWorker().workDoneProperty().addListener(workDoneListener);

    // The running state is forwarded to the browser, and the bar is shown when a load starts. The
    // bar is never hidden here; the pane's opacity hides it instead.
    progressListener = (observable, oldRunning, newRunning) ->
    {
      BBoolean started = BBoolean.make(newRunning);
      BWidget.invokeLater(() -> getBrowser().setProgressRunning(started.getBoolean()));

      if (getBrowser().getShowProgressIndicator() && newRunning)
      {
        progress.setVisible(true);
      }
    };
    engine.getLoadWorker().runningProperty().addListener(progressListener);

    // The property resets to null between loads, and that case is ignored. The host named in the
    // error comes from the active ord; if there is no host or the URI does not parse, a generic
    // site text is used.
    loadExceptionListener = (observable, oldThrowable, newThrowable) ->
    {
      if (newThrowable == null)
        return;

      BWebBrowser.log.log(Level.WARNING, LEX.getText("unknownHost.loadFail"), newThrowable);

      String hostName;
      try
      {
        URI uri = new URI(getActiveOrd().toString());
        hostName = uri.getHost() != null ? uri.getHost() : LEX.getText("unknownHost.site");
      }
      catch (URISyntaxException ex)
      {
        hostName = LEX.getText("unknownHost.site");
      }

      String finalHostName = hostName;
      BWidget.invokeLater(() -> getBrowser().fireError(BString.make(LEX.getText("unknownHost", new Object[]{finalHostName}) + "##")));
    };
    engine.getLoadWorker().exceptionProperty().addListener(loadExceptionListener);

    // A null title is sent to the browser as "".
    titleListener = (observable, oldTitle, newTitle) ->
      BWidget.invokeLater(() -> getBrowser().setTitle(newTitle == null ? "" : newTitle));
    engine.titleProperty().addListener(titleListener);

    // A worker message going from empty to non-empty marks the current load as explicit. The flag
    // latches until loadStateListener resets it at the end of the load.
    loadMessageListener = (observable, oldMessage, newMessage) ->
    {
      if (!isLoadExplicit)
        isLoadExplicit = oldMessage.isEmpty() && !newMessage.isEmpty();
    };
    engine.getLoadWorker().messageProperty().addListener(loadMessageListener);

    historyEntryListener = c ->
    {
      // explicit loads fire no history event here; otherwise each added
      // webkit history entry is appended to the browser's history
      if (isLoadExplicit) return;
      while (c.next())
      {
        if (c.wasAdded())
        {
          c.getAddedSubList().iterator().forEachRemaining(entry ->
          {
            BWidget.invokeLater(() -> getBrowser().fireAppendHistory(BOrd.make(entry.getUrl())));
            // Records that webkit history already reported this navigation, so the end-of-load
            // handler does not append it a second time.
            historyEntryAppended = true;
          });
        }
      }
    };
    engine.getHistory().getEntries().addListener(historyEntryListener);

    // go back in wb history if old index is greater than new index
    historyIndexListener = (observable, oldNumber, newNumber) ->
    {
      // A lower new index counts as back. Any other change, including an equal index, counts as
      // forward. For example, 2 to 1 fires back and 1 to 2 fires forward.
      if (oldNumber.intValue() > newNumber.intValue())
      {
        BWidget.invokeLater(() -> getBrowser().fireBack(null));
      }
      else
      {
        BWidget.invokeLater(() -> getBrowser().fireForward(null));
      }
    };
    engine.getHistory().currentIndexProperty().addListener(historyIndexListener);

    // load state has changed, setup payload data
    loadStateListener = (observable, oldState, newState) ->
    {
      // detach interop when a load is scheduled, re-attach it once loaded
      if (newState == Worker.State.SCHEDULED)
        detachInterop();
      else if (newState == Worker.State.SUCCEEDED)
        attachAndInjectInterop();

      /*
       * A CANCELLED (actually interrupted) load that the user did not cancel
       * may be a file download.
       */
      if (oldState == Worker.State.RUNNING && newState == Worker.State.CANCELLED && !userCancelled)
      {
        // If no bytes have been received, try the file download and then
        // reload the page.
        if (engine.getLoadWorker().getProgress() == 0.0  &&
            webView.getEngine().getLocation().equals(getBrowser().getLocation()))
        {
          // A download is tried only when no progress was made and the engine is still on the
          // location the browser last recorded. After the download, the page is reloaded.
          try
          {
            URL url = new URL(webView.getEngine().getLocation());
            tryFileDownload(url);
            webView.getEngine().reload();
          }
          catch (MalformedURLException mue)
          {
            BWebBrowser.log.log(Level.WARNING, "Unable to create URL for " + webView.getEngine().getLocation(), mue);
          }
          catch (Exception e)
          {
            BWebBrowser.log.log(Level.WARNING, "Unable to reload " + webView.getEngine().getLocation(), e);
          }
        }
      }
      else
      {
        // Any other transition clears userCancelled, so the flag only covers the one cancellation
        // it was set for.
        userCancelled = false;
      }

      // SUCCEEDED, CANCELLED and FAILED all end a load, and all three run the history, callback
      // and progress reset below.
      if (newState == Worker.State.SUCCEEDED || newState == Worker.State.CANCELLED || newState == Worker.State.FAILED)
      {
        if (log.isLoggable(Level.FINE)) log.fine("FxBrowser load");

        BWebBrowser browser = getBrowser();

        // fire history ord if was a normal web surf (not via webView history browsing or javascript)
        if (browser.isUri() && !isLoadExplicit && !historyEntryAppended)
          BWidget.invokeLater(() -> browser.fireAppendHistory(BOrd.make(browser.getLocation())));

        // Both history flags are reset here so the next load starts clean.
        isLoadExplicit = false;
        historyEntryAppended = false;

        if (newState == Worker.State.SUCCEEDED)
        {
          // Function registration runs before onLoaded, both on the FX thread, after each
          // successful load. This means functions are rebound on every new page.
          if (onRegisterFunctions != null)
          {
            onRegisterFunctions.run();
          }

          if (onLoaded != null)
          {
            onLoaded.run();
          }
        }

        // loaded is reported true only for SUCCEEDED.
        BWidget.invokeLater(
          () -> browser.fireLoaded(BBoolean.make(newState == Worker.State.SUCCEEDED)));

        // Starts the 300 ms fade; opacityListener hides the overlay once opacity reaches 0.
        if (browser.getShowProgressIndicator())
          progressTransition.playFromStart();

        BWidget.invokeLater(() -> browser.setProgress(0.0));
      }
    };
    engine.getLoadWorker().stateProperty().addListener(loadStateListener);

    // Visibility is updated only at the ends of the range: 0 hides the pane and 1 shows it, while
    // values in between leave it as it is.
    opacityListener = (observable, oldValue, newValue) ->
    {
      double val = newValue.doubleValue();
      if (val <= 0.0 || val >= 1.0)
        progressPane.setVisible(val >= 1.0);
    };
    progressPane.opacityProperty().addListener(opacityListener);
  }

  /**
   * Opens a second connection to the same URL just to read its content type. HTML is released and
   * ignored; any other type is offered for saving under the filename FileUtil derives. Open or
   * connect failures are logged.
   */
  private void tryFileDownload(URL url)
  {
    try
    {
      URLConnection conn = url.openConnection();
      conn.connect();

      if (!shouldDoFileDownloadForConnection(conn))
      {
        release(conn);
        return;
      }

      String filename = FileUtil.getDownloadFilename(conn);
      try
      {
        promptAndDownload(conn, filename);
      }
      catch (Exception e)
      {
        BWebBrowser.log.log(Level.SEVERE, "Failed to download " + filename, e);
      }
    }
    catch (IOException e)
    {
      BWebBrowser.log.log(Level.SEVERE, "Failed to start file download: " + e.getMessage(), e);
    }
  }

  /**
   * Lowercases the content type and drops any parameters. For example, "Text/HTML; charset=UTF-8"
   * becomes "text/html" and returns false, while "application/pdf" returns true.
   */
  private static boolean shouldDoFileDownloadForConnection(URLConnection conn)
  {
    String contentType = conn.getContentType().toLowerCase();
    int paramPos = contentType.indexOf(';');
    if (paramPos > -1)
      contentType = contentType.substring(0, paramPos).trim();

    return !("text/html".equals(contentType)
      || "application/xhtml+xml".equals(contentType));
  }

  /**
   * The save chooser runs synchronously on the Swing thread, and the atomics carry its result out
   * of the lambda. If it is interrupted or fails, retVal stays false and the connection is
   * released. Otherwise a progress dialog worker is scheduled and this method returns without
   * waiting for it.
   */
  private void promptAndDownload(URLConnection conn, String suggestedFilename) throws Exception
  {
    AtomicBoolean retVal = new AtomicBoolean(false);
    AtomicReference<File> destinationFileRef = new AtomicReference<>(null);

    try
    {
      SwingUtilities.invokeAndWait(() ->
      {
        BFileChooser chooser = BFileChooser.makeSave(BFxWebBrowserImpl.this);
        chooser.setDefaultFileName(suggestedFilename);

        BOrd[] ords = chooser.show(/*multiSelect*/false);
        if (ords.length > 0)
        {
          BIFile bfile = (BIFile) ords[0].get();
          destinationFileRef.set(BFileSystem.INSTANCE.pathToLocalFile(bfile.getFilePath()));
          retVal.set(true);
        }
      });
    }
    catch (InterruptedException | InvocationTargetException ignore)
    {
    }

    if (retVal.get())
    {
      SwingUtilities.invokeLater(() ->
        {
          final Lexicon lex = Lexicon.make(BFxWebBrowserImpl.class);
          BProgressDialog.open(this, lex.get("download"),
            new BProgressDialog.Worker()
            {
              @Override
              public void doRun() throws Exception
              {
                // A length of -1 means unknown, and then no progress is reported. For example,
                // 262,144 of 1,048,576 bytes reports 25.
                long contentLength = conn.getContentLengthLong();

                boolean done = false;
                File tmp = File.createTempFile("niagara-wbdownload", null);

                try (InputStream in = new BufferedInputStream(conn.getInputStream());
                     OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp)))
                {
                  byte[] buf = new byte[4096];
                  long total = 0;
                  int len;

                  // Cancellation is checked before each 4 KB read. doCancel sets the shared
                  // userCancelled flag.
                  while (!BFxWebBrowserImpl.this.isCancelled() && (len = in.read(buf)) > -1)
                  {
                    total += len;
                    out.write(buf, 0, len);

                    if (contentLength > -1)
                    {
                      int progress = (int) ((total / (double) contentLength) * 100);
                      updateProgress(progress, lex.getText("downloading", new Object[]{destinationFileRef.get().getName()}));
                    }
                  }

                  // done is true only when the stream ran to its end without cancellation. An
                  // exception leaves it false.
                  if (!BFxWebBrowserImpl.this.isCancelled())
                  {
                    done = true;
                  }
                }
                catch (Exception e)
                {
                  BWebBrowser.log.log(Level.SEVERE, "Failed to download file: " + e.getMessage(), e);
                }
                finally
                {
                  // Runs once streaming has started, whatever the outcome, so the temp file is
                  // either moved to the destination or deleted.
                  BFxWebBrowserImpl.finish(done, tmp, destinationFileRef.get());
                }
              }

              @Override
              public void doCancel() throws Exception
              {
                BFxWebBrowserImpl.this.userCancelled = true;
              }
            });
        }
      );
    }
    else
    {
      release(conn);
    }
  }

  /**
   * HTTP connections are disconnected. For any other connection the input stream is opened and
   * closed, and any IOException is ignored.
   */
  private static void release(URLConnection conn)
  {
    if (conn instanceof HttpURLConnection)
    {
      ((HttpURLConnection) conn).disconnect();
      return;
    }
    try
    {
      InputStream in = conn.getInputStream();
      if (in != null) in.close();
    }
    catch (IOException ignore)
    {
    }
  }

  /**
   * On success, an existing destination is deleted first; if that fails, the rename is skipped.
   * After a successful rename the temp file no longer exists, so the final delete only acts on a
   * failed or unfinished download.
   */
  private static void finish(boolean done, File tmp, File dest)
  {
    try
    {
      if (done)
      {
        boolean rename = true;
        if (dest.exists() && !dest.delete())
        {
          BWebBrowser.log.severe("Failed to remove existing file - " + dest.getName());
          rename = false;
        }

        if (rename && !tmp.renameTo(dest))
        {
          BWebBrowser.log.severe("Failed to rename downloaded file - " + tmp.getName());
        }
      }

      if (tmp.exists() && !tmp.delete())
      {
        BWebBrowser.log.severe("Failed to delete temporary file - " + tmp.getName());
      }
    }
    catch (Exception e)
    {
      BWebBrowser.log.log(Level.SEVERE, "Failed to finish file download", e);
    }
  }

  /**
   * Reads the volatile flag that doCancel and the FX-thread listeners share.
   */
  private boolean isCancelled()
  {
    return userCancelled;
  }

  /**
   * Uses the page's current location unless it is empty or about:blank, in which case it falls
   * back to the ord BrowserUtil derives from the saved context.
   */
  private BOrd getActiveOrd()
  {
    String location = getBrowser().getLocation();
    if (!location.isEmpty() && !location.equals(BLANK_PAGE_URL))
      return BOrd.make(location);

    return BrowserUtil.getActiveOrd(context);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getScheme()
  {
    // Throws IllegalStateException when no scheme can be derived from the active ord.
    BOrd ord = getActiveOrd();
    String scheme = BrowserUtil.getScheme(getActiveOrd());
    if (scheme != null) return scheme;
    throw new IllegalStateException("Could not determine scheme from activeOrd " + ord);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getHostname()
  {
    // Throws IllegalStateException when the active ord yields no hostname.
    BOrd ord = getActiveOrd();
    String hostname = BrowserUtil.getHostname(ord);
    if (hostname != null) return hostname;
    throw new IllegalStateException("Could not determine hostname from activeOrd " + ord);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getPort()
  {
    // Throws IllegalStateException when the active ord yields no port.
    BOrd ord = getActiveOrd();
    Integer port = BrowserUtil.getPort(ord);
    if (port != null) return port;
    throw new IllegalStateException("Could not determine port from activeOrd " + ord);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void load(final BObject object, final Context cx)
  {
    // A null BOrd is ignored before anything is posted. Content and context are stored even before
    // initialization, so the first load in fxInitialized picks them up. A running or scheduled
    // load is marked userCancelled so its CANCELLED state is not mistaken for a download.
    // PrivilegedActionException is unwrapped so the real cause is logged.
    if (object instanceof BOrd && object.isNull())
      return;

    postfx(() ->
    {
      content = object;
      context = cx;

      if (!isInitialized()) return;

      Worker.State state = webView.getEngine().getLoadWorker().getState();
      if (state == Worker.State.RUNNING || state == Worker.State.SCHEDULED)
        userCancelled = true;

      try
      {
        AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () ->
        {
          WebSourceFactory.makeSource(object, cx).load(webView.getEngine());
          return null;
        });
      }
      catch (Exception e)
      {
        if (e instanceof PrivilegedActionException)
          e = ((PrivilegedActionException) e).getException();

        BWebBrowser.log.log(Level.WARNING, "Failed to load browser content: " + object, e);
      }
    });
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setWhitelist(UrlWhitelist whitelist)
  {
    // A null whitelist allows every URL (see isWhitelisted).
    this.whitelist = whitelist;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setOnRegisterFunctions(Runnable onRegisterFunctions)
  {
    // Kept until replaced and run after every successful load.
    this.onRegisterFunctions = onRegisterFunctions;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setOnLoaded(Runnable onLoaded)
  {
    // Kept across loads and run after onRegisterFunctions on each successful load. The location
    // listener clears it when a URL is blocked.
    this.onLoaded = onLoaded;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getFragmentScrollReadyJs()
  {
    /* Script that returns whether the window dimensions are settled
     * enough to scroll to a fragment.
     */
    StringBuilder sb = new StringBuilder();
    // The script is a function body that uses return, so callers must wrap it. It returns false if
    // either outer dimension is negative, or if both outer dimensions are positive and both differ
    // from the inner ones. For example, outer 800x600 with inner 800x580 returns true because the
    // widths match.
    sb.append("  if ((window.outerHeight < 0) || (window.outerWidth < 0))");
    sb.append("    return false;");

    sb.append("  if (window.outerHeight > 0 && window.outerWidth > 0) {");
    sb.append("    if (window.outerWidth !== window.innerWidth && window.outerHeight !== window.innerHeight)");
    sb.append("      return false;");
    sb.append("  }");

    sb.append("  return true;");
    return sb.toString();
  }

  /**
   * Empty and about:blank URLs always pass, so the engine can be blanked whatever the whitelist.
   */
  private boolean isWhitelisted(String url)
  {
    if (!url.isEmpty() && !BLANK_PAGE_URL.equals(url))
    {
      return whitelist == null || whitelist.test(url);
    }
    return true;
  }

  /**
   * Load the browser using current content or browser's ord
   */
  private void load()
  {
    // Explicit content takes precedence over the browser's ord.
    load(content != null ? content : getBrowser().getOrd(), context);
  }

  /**
   * Runs only on the FX thread and throws BajaRuntimeException otherwise. The result is wrapped
   * through JsNetscape.
   */
  @Override
  public IJs executeScript(String script)
  {
    if (BFxWidget.isFxThread())
    {
      return makeJs(webView.getEngine().executeScript(script));
    }
    else
    {
      throw new BajaRuntimeException("Not JavaFX Thread");
    }
  }

  /**
   * Posted to the FX thread, and the script's result is discarded.
   */
  @Override
  public void executeScriptAsync(String script)
  {
    postfx(() -> webView.getEngine().executeScript(script));
  }

  @Override
  public boolean canUseLocalWbResources()
  {
    return true;
  }

  /**
   * The engine call is wrapped in doPrivileged, like the other engine loads in this class.
   */
  @Override
  public void setUserAgentStyleSheetLocation(String location)
  {
    AccessController.doPrivileged((PrivilegedAction<Void>) () ->
    {
      webView.getEngine().setUserStyleSheetLocation(location);
      return null;
    });
  }

  /**
   * Reports webEngInit, which is true between fxInitialized and close.
   */
  @Override
  public boolean isInitialized()
  {
    return webEngInit;
  }

  /**
   * Queues the runnable on the FX thread.
   */
  @Override
  public void post(Runnable r)
  {
    BFxWidget.postfx(r);
  }

  /**
   * null gives empty. IJs and String values are converted directly. Anything else is wrapped by
   * JsNetscape, and a JS null also gives empty.
   */
  @Override
  public Optional<String> fromJsToString(Object o) {
    if(o == null)
    {
      return Optional.empty();
    }
    else if(o instanceof IJs)
    {
      return Optional.of(o.toString());
    }
    else if(o instanceof String)
    {
      return Optional.of((String)o);
    }

    //O.K. this must be some other weird JS object, so we'll let JsNetscape sort it out
    IJs js = JsNetscape.make(o, getBrowser());
    if(js.isNull())
    {
      return Optional.empty();
    }
    else
    {
      return Optional.of(js.toString());
    }
  }

  @Override
  public boolean isCookiePresent(URI uri, final String name, final String value)
  {
    // A cookie matches only when both its name and value are equal to the ones given.
    List<HttpCookie> cookieList =  getCookieManager().getCookieStore().get(uri);
    return cookieList.stream().anyMatch(c -> c.getName().equals(name) && c.getValue().equals(value));
  }

  @Override
  public Optional<String> getCookieValue(URI uri, final String name)
  {
    List<HttpCookie> cookieList =  getCookieManager().getCookieStore().get(uri);
    // Returns the value of the first cookie for the URI with this name, or empty if none matches.
    return cookieList.stream().filter(c -> c.getName().equals(name)).map(HttpCookie::getValue).findFirst();
  }
  
  @Override
  public void removeCookie(URI uri, final String name)
  {
    CookieStore cs = getCookieManager().getCookieStore();
    List<HttpCookie> cookieList =  cs.get(uri);
    // Removes every cookie for the URI that has this name.
    cookieList.stream().filter(c -> c.getName().equals(name)).forEach(c -> cs.remove(uri, c));
  }

  @Override
  public void addCookie(URI uri, final String name, final String value) throws IOException
  {
    // The cookie is passed to CookieManager.put as a Set-Cookie header, so the manager's policy
    // applies and the cookie is scoped from the URI.
    HttpCookie cookie = new HttpCookie(name, value);
    final Map<String, List<String>> headers = new LinkedHashMap<>();
    headers.put("Set-Cookie", Collections.singletonList(cookie.toString()));
    getCookieManager().put(uri, headers);
  }

  /**
   * Returns the default CookieHandler as a CookieManager, installing a new
   * accept-all CookieManager as the default if it is not one already
   */
  private static CookieManager getCookieManager()
  {
    // Any default handler that is not a CookieManager, including none, is replaced JVM-wide by an
    // accept-all CookieManager.
    CookieHandler handler = CookieHandler.getDefault();
    if(!(handler instanceof CookieManager))
    {
      handler = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
      CookieHandler.setDefault(handler);
    }
    return (CookieManager)handler;
  }

  /**
   * Each register method wraps the callback in a public wrapper class and sets window[name] to a
   * JS function that calls the wrapper method named here ("run", "accept", "apply" or "get").
   * getWindow calls the engine directly, so these register methods must run on the FX thread.
   */
  @Override
  public void register(String name, Runnable func)
  {
    getWindow().setMember(name, asFunc(getBrowser(), "run", new RunnableReflectionWrapper(func), name));
  }

  @Override
  public <T> void registerConsumer(String name, Consumer<T> func)
  {
    getWindow().setMember(name, asFunc(getBrowser(), "accept", new ConsumerReflectionWrapper<>(func), name));
  }

  @Override
  public <T, U> void registerBiConsumer(String name, BiConsumer<T, U> func)
  {
    getWindow().setMember(name, asFunc(getBrowser(), "accept",
      new BiConsumerReflectionWrapper<>(func), name));
  }

  @Override
  public <T, R> void registerFunction(String name, java.util.function.Function<T, R> func)
  {
    getWindow().setMember(name, asFunc(getBrowser(), "apply", new FunctionReflectionWrapper<>(func), name));
  }

  @Override
  public <T, U, R> void registerBiFunction(String name, BiFunction<T, U, R> func)
  {
    getWindow().setMember(name, asFunc(getBrowser(), "apply",
      new BiFunctionReflectionWrapper<>(func), name));
  }

  @Override
  public <R> void registerSupplier(String name, java.util.function.Supplier<R> func)
  {
    getWindow().setMember(name, asFunc(getBrowser(), "get", new SupplierReflectionWrapper<>(func), name));
  }

  /**
   * Strings, numbers and booleans are not retained. Any other object is kept in registeredObjects
   * until close.
   */
  @Override
  public void registerObject(Object o)
  {
    if(o instanceof String || o instanceof Number || o instanceof Boolean)
    {
    }
    else
    {
      // We need hang on to this so the object stays alive in the web view
      registeredObjects.add(o);
    }
  }

  /**
   * Returns the page's global window object wrapped as IJs.
   */
  private IJs getWindow()
  {
    return makeJs(webView.getEngine().executeScript("window"));
  }

  /**
   * Inside a BNiagaraWbWebShell, the host of the shell container's code base is used and the given
   * host is ignored. Otherwise, or if that host is null, the interface default is used.
   */
  @Override
  public String toHostAddr(BHost host)
  {
    String hostStr = null;
    BWbShell shell = BrowserUtil.findWbShell(this);
    if(shell instanceof BNiagaraWbWebShell)
    {
      hostStr = ((BNiagaraWbWebShell)shell).getShellContainer().getCodeBase().getHost();
    }

    if(hostStr == null)
    {
      hostStr = BIWebBrowserImpl.toDefaultHostAddr(host);
    }

    return hostStr;
  }

  /**
   * Creates a javascript function which calls an anonymous java function
   */
  private static Object asFunc(BWebBrowser browser, String methodName, Object javaObj, String fullName)
  {
    // Dots become underscores so the name is a valid JS parameter. For example, "app.save" becomes
    // "app_save".
    fullName = fullName.replace(".", "_");
    // The script returns an object whose asFunc(n, target) builds a function that calls target[n]
    // with target as this and the caller's arguments.
    IJs obj = browser.executeScript("(function() {"
                +  "return {asFunc: function(n, " + fullName + ") {"
                +  "return function() {"
                +  "return " + fullName + "[n].apply(" + fullName + ", arguments);"
                +  "};"
                +  "}"
                +  "};"
                +  "}());");

    IJs js = obj.call("asFunc", methodName, javaObj);
    // The raw JS function is unwrapped from JsNetscape for setMember. Any other result type gives
    // null.
    return js instanceof JsNetscape ? ((JsNetscape) js).getInner() : null;
  }

  /**
   * Only copy drags that carry the mark format, with a handler set, are passed on. Everything else
   * returns 0.
   */
  @SuppressWarnings("FiniteStateMachineInconsistency")
  public int doDragOver(TransferContext cx)
  {
    if (webEngInit &&
      cx.isCopy() &&
      cx.getEnvelope().supports(TransferFormat.mark) &&
      dropHandler != null)
    {
      return dropHandler.doDragOver(cx);
    }
    return 0; //NOP
  }

  /**
   * Uses the same checks as doDragOver and returns null when they do not pass.
   */
  @SuppressWarnings("FiniteStateMachineInconsistency")
  public CommandArtifact doDrop(TransferContext cx) throws Exception
  {
    if (webEngInit &&
      cx.isCopy() &&
      cx.getEnvelope().supports(TransferFormat.mark) &&
      dropHandler != null)
    {
      return dropHandler.doDrop(cx);
    }
    return null;
  }

  @Override
  public void setDropHandler(BWebBrowser.IWebBrowserDropHandler dropHandler)
  {
    this.dropHandler = dropHandler;
  }

  private static URLConnection checkForWbModule(URL u)
    throws MalformedURLException
  {
    //assume format https://workbench/module/foo-foo-rt/page/index.html
    String path = u.getPath();
    if(u.getHost().equals("workbench"))
    {
      path = path.replaceFirst("/module/", "module://");
    }
    else
    {
      return null;
    }

    return new ModuleURLConnection(new URL(path));
  }

  /**
   * The static flag is read and set under the class lock, so the factory is installed once per
   * JVM.
   */
  private static synchronized void registerCustomUrlHandlers()
  {
    if (!customUrlHandlersLoaded)
    {
      AccessController.doPrivileged((PrivilegedAction<URLStreamHandler>)() ->
      {
        // Add module: protocol handler, which provides access to modules
        // from content like Web Widget
        URL.setURLStreamHandlerFactory(protocol ->
        {
          // module: URLs are served straight from module files by ModuleURLConnection.
          if ("module".equals(protocol))
          {
            return new URLStreamHandler()
            {
              @Override
              protected URLConnection openConnection(URL u)
              {
                return new ModuleURLConnection(u);
              }
            };
          }
          else if ("https".equals(protocol))
          {
            // https URLs go through the JDK https handler, except workbench-host URLs, which are
            // redirected to module files.
            return new Handler() {
              @Override
              protected URLConnection openConnection(URL u) throws IOException
              {
                URLConnection wbModule = checkForWbModule(u);
                if(wbModule != null)
                {
                  return wbModule;
                }
                return super.openConnection(u);
              }
            };
          }
          // Returning null for any other protocol leaves the JDK's built-in handler in place.
          return null;
        });

        return null;
      });

      customUrlHandlersLoaded = true;
    }
  }

  /*
   * Java script interop functions
   */

  private BWebBrowser getBrowser()
  {
    // The parent is expected to be a BWebBrowser; any other parent fails the cast.
    return (BWebBrowser) getParent();
  }

  /**
   * Called when a load succeeds. The console bridge is added only with the webBrowser.console
   * property. If injecting the broadcast script fails, the error is logged and the channel stays
   * attached.
   */
  private void attachAndInjectInterop()
  {
    if (WEBBROWSER_CONSOLE)
    {
      Console.init(this);
    }

    BROADCAST_CHANNEL_INTEROP.attach(this);

    try
    {
      BROADCAST_CHANNEL_INTEROP.injectBroadcastJs(this);
    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, "Injecting Broadcast Interop", e);
    }
  }

  private IJs makeJs(Object obj)
  {
    return JsNetscape.make(obj, this.getBrowser());
  }

  /**
   * Detaches this browser from the shared broadcast channel when a new load is scheduled, on stop
   * and on close.
   */
  private void detachInterop()
  {
    BROADCAST_CHANNEL_INTEROP.detach(this);
  }

  /**
   * Returns null when no debug server connects or attaching fails.
   */
  @Override
  public String getDebugUrl()
  {
    try
    {
      FxWebBrowserDebugServer debugServer = FxWebBrowserDebugServer.connect(webView);
      return debugServer == null ? null : debugServer.getDebugUrl();
    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, "Could not attach debugger to WebView", e);
      return null;
    }
  }

  /**
   * Both sound methods delegate to the shared AudioPlayer instance.
   */
  @Override
  public void playSound(BOrd sound)
  {
    AudioPlayer.getInstance().play(sound);
  }

  @Override
  public void stopSound(BOrd sound)
  {
    AudioPlayer.getInstance().stop(sound);
  }

  /*
   * Inner Types
   */

  private static final class ModuleURLConnection extends URLConnection
  {
    /**
     * Resolves a module: URL to a BIFile when it connects.
     */
    protected ModuleURLConnection(URL url)
    {
      super(url);
    }

    @Override
    public void connect()
    {
      URL url = getURL();
      String uri = url.getAuthority() + url.getPath();
      // If resolving fails, a URI shaped like "<segment>/module/<rest>" is retried with just
      // <rest>. For example, "x/module/foo-rt/a.html" is retried as "foo-rt/a.html". Any other
      // shape rethrows the failure.
      try
      {
        resolve(uri);
      }
      catch (Exception e)
      {
        // on failure, retry uris of the form <authority>/module/<rest>
        Matcher matcher = moduleMismatchPattern.matcher(uri);
        if (!matcher.matches())
          throw e;

        // there is a query we can re-execute without the erroneous module: portion
        resolve(matcher.group(1));
      }
    }

    private void resolve(String uri)
    {
      // Resolves the module ord and casts the result to BIFile.
      file = (BIFile) BOrd.make("module://"+uri).get();
    }

    /**
     * Connects lazily. Every failure is logged; IOExceptions are rethrown, and any other failure
     * returns null.
     */
    @Override
    public InputStream getInputStream() throws IOException
    {
      try
      {
        if (file == null)
          connect();

        return file.getInputStream();
      }
      catch (Throwable e)
      {
        BWebBrowser.log.log(Level.SEVERE, "Failed to get input stream: " + getURL(), e);

        if (e instanceof IOException)
          throw (IOException)e;

        return null;
      }
    }

    /**
     * Returns null until connect has resolved the file.
     */
    @Override
    public String getContentType()
    {
      return file != null ? file.getMimeType() : null;
    }

    /**
     * Access-Control-Allow-Origin echoes back the request's Origin, so any requesting origin is
     * allowed.
     */
    @Override
    public String getHeaderField(String name)
    {
      if ("Access-Control-Allow-Origin".equalsIgnoreCase(name))
      {
        return getRequestProperty("Origin");
      }

      return super.getHeaderField(name);
    }

    /**
     * When an Origin was sent, the returned map holds only that header; otherwise the default
     * header fields are returned.
     */
    @Override
    public Map<String,List<String>> getHeaderFields()
    {
      String singleOrigin = getRequestProperty("Origin");
      List<String> origin = Collections.singletonList(singleOrigin);

      if (singleOrigin != null)
      {
        Map<String,List<String>> map = new HashMap<>();
        map.put("Access-Control-Allow-Origin", origin);
        return Collections.unmodifiableMap(map);
      }

      return super.getHeaderFields();
    }

    private BIFile file;
    private final static Pattern moduleMismatchPattern =
      Pattern.compile("^[^/]+/module/(.*)$");
  }

  /**
   * Each wrapper is a public named class that forwards its single method (get, apply, accept or
   * run) to the wrapped callback. asFunc binds window functions to that method by name.
   */
  public static final class SupplierReflectionWrapper<R> implements Supplier<R>
  {
    private final Supplier<R> s;

    private SupplierReflectionWrapper(Supplier<R> s)
    {
      this.s = s;
    }

    @Override
    public R get()
    {
      return s.get();
    }
  }

  /**
   * Forwards apply(t, u) to the wrapped BiFunction.
   */
  public static final class BiFunctionReflectionWrapper<T, U, R> implements BiFunction<T, U, R>
  {
    private final BiFunction<T, U, R> f;

    private BiFunctionReflectionWrapper(BiFunction<T, U, R> f)
    {
      this.f = f;
    }

    @Override
    public R apply(T t, U u)
    {
      return f.apply(t, u);
    }
  }

  /**
   * Forwards apply(t) to the wrapped Function.
   */
  public static final class FunctionReflectionWrapper<T, R> implements java.util.function.Function<T, R>
  {
    private final java.util.function.Function<T, R> f;

    private FunctionReflectionWrapper(java.util.function.Function<T, R> f)
    {
      this.f = f;
    }

    @Override
    public R apply(T t)
    {
      return f.apply(t);
    }
  }

  /**
   * Forwards accept(t, u) to the wrapped BiConsumer.
   */
  public static final class BiConsumerReflectionWrapper<T, U> implements BiConsumer<T, U>
  {
    private final BiConsumer<T, U> c;

    private BiConsumerReflectionWrapper(BiConsumer<T, U> c)
    {
      this.c = c;
    }

    @Override
    public void accept(T t, U u)
    {
      c.accept(t, u);
    }
  }

  /**
   * Forwards accept(t) to the wrapped Consumer.
   */
  public static final class ConsumerReflectionWrapper<T> implements java.util.function.Consumer<T>
  {
    private final java.util.function.Consumer<T> c;

    private ConsumerReflectionWrapper(java.util.function.Consumer<T> c)
    {
      this.c = c;
    }

    @Override
    public void accept(T t)
    {
      c.accept(t);
    }
  }

  /**
   * Forwards run() to the wrapped Runnable.
   */
  public static final class RunnableReflectionWrapper implements Runnable
  {
    private final Runnable r;

    private RunnableReflectionWrapper(Runnable r)
    {
      this.r = r;
    }

    @Override
    public void run()
    {
      r.run();
    }
  }

  /*
   * Private Fields
   */

  // debug helpers
  private static final boolean enableWebViewCache = AccessController.doPrivileged((PrivilegedAction<Boolean>)()-> Boolean.getBoolean("niagara.enableWebViewCache"));
  /**
   * A pool of blanked WebViews shared by all instances. close adds to it and createNode takes from
   * it, both while locked on the list.
   */
  private static final List<WebView> webViewCache = new ArrayList<>();
  private static final Logger log = Logger.getLogger("webBrowser");

  // core webkit
  private volatile boolean webEngInit; // false until initialized
  /**
   * Set by loadMessageListener. While it is set, neither the history-entry listener nor the
   * load-end handler appends history, and it is reset when the load ends.
   */
  private volatile boolean isLoadExplicit;
  /**
   * Records that webkit history already appended the current navigation, so the load-end handler
   * skips its own append.
   */
  private volatile boolean historyEntryAppended;
  private BObject content; // get(...) or null for browser's ord
  /**
   * The last Context passed to load or browserChanged. It is used for the active-ord fallback and
   * the blocked-page message.
   */
  private Context context;
  /**
   * Written on the caller's thread and read by the drag handlers.
   */
  private volatile BWebBrowser.IWebBrowserDropHandler dropHandler;
  /**
   * Read and written only inside the synchronized registerCustomUrlHandlers.
   */
  private static boolean customUrlHandlersLoaded;

  // Misc.
  private WebView webView;
  /**
   * The overlay fields are volatile because browserChanged checks them off the FX thread.
   */
  private volatile FadeTransition progressTransition;
  private volatile BorderPane progressPane;
  private volatile ProgressIndicator progress;

  // listeners
  private ChangeListener<String> locationListener;
  private ChangeListener<Number> workDoneListener;
  private ChangeListener<Boolean> progressListener;
  private ChangeListener<Throwable> loadExceptionListener;
  private ChangeListener<String> titleListener;
  private ChangeListener<Number> historyIndexListener;
  private ListChangeListener<WebHistory.Entry> historyEntryListener;
  private ChangeListener<Worker.State> loadStateListener;
  private ChangeListener<String> loadMessageListener;
  private ChangeListener<Number> opacityListener;

  // Sticky callbacks such as Java TransferObject functions used in Bajascript
  private final ArrayList<Object> registeredObjects = new ArrayList<>();
  /**
   * The callback run after each successful load; it is cleared when a location is blocked.
   */
  private Runnable onLoaded;
  private Runnable onRegisterFunctions;
  /**
   * Marks a CANCELLED load as intended (a reload, a new load or a cancelled download) so it is not
   * handled as a file download.
   */
  private volatile boolean userCancelled;
  /**
   * Set once by close and never cleared.
   */
  private volatile boolean closed;

  /**
   * Workbench lexicon that supplies the unknown-host error texts.
   */
  private static final Lexicon LEX = Lexicon.make("workbench");

  /**
   * A single broadcast channel shared by every browser instance, which attaches and detaches each
   * one.
   */
  private static final BroadcastChannel BROADCAST_CHANNEL_INTEROP = new FxBroadcastChannel();

  /**
   * Used to blank the engine and treated as always whitelisted.
   */
  private static final String BLANK_PAGE_URL = "about:blank";

  /**
   * Read once from the webBrowser.console system property.
   */
  private static final boolean WEBBROWSER_CONSOLE = AccessController.doPrivileged((PrivilegedAction<Boolean>)()->Boolean.getBoolean("webBrowser.console"));

  /**
   * The whitelist applied to each new location; null allows all URLs.
   */
  private UrlWhitelist whitelist;
}
