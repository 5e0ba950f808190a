/*
 * Embeds a Chromium engine from the JxBrowser library as the Swing content of a parent BWebBrowser
 * widget. Views come from a static pool that preInitialize fills and close refills. initBrowser
 * takes a view from the pool or creates one, then initializeBrowserHandlers wires dialog, popup,
 * load, render, download, protocol and load-policy handlers that pass engine events back to the
 * parent on the UI thread. load resolves the requested content (ord, file, HTTP object, spy page
 * or text) and pushes it into the engine. close strips the handlers and either blanks the view
 * back into the pool or disposes it. All instances share one BrowserContext, one broadcast-channel
 * interop and a lazily created background executor.
 */
package com.tridium.jx.browser;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.BrowserContext;
import com.teamdev.jxbrowser.chromium.BrowserContextParams;
import com.teamdev.jxbrowser.chromium.BrowserException;
import com.teamdev.jxbrowser.chromium.BrowserPreferences;
import com.teamdev.jxbrowser.chromium.BrowserType;
import com.teamdev.jxbrowser.chromium.CertificatesDialogParams;
import com.teamdev.jxbrowser.chromium.CloseStatus;
import com.teamdev.jxbrowser.chromium.ColorChooserParams;
import com.teamdev.jxbrowser.chromium.Cookie;
import com.teamdev.jxbrowser.chromium.CookieStorage;
import com.teamdev.jxbrowser.chromium.DefaultLoadHandler;
import com.teamdev.jxbrowser.chromium.DialogHandler;
import com.teamdev.jxbrowser.chromium.DialogParams;
import com.teamdev.jxbrowser.chromium.FileChooserMode;
import com.teamdev.jxbrowser.chromium.FileChooserParams;
import com.teamdev.jxbrowser.chromium.JSFunctionCallback;
import com.teamdev.jxbrowser.chromium.JSValue;
import com.teamdev.jxbrowser.chromium.LoadParams;
import com.teamdev.jxbrowser.chromium.LoggerProvider;
import com.teamdev.jxbrowser.chromium.PaperSize;
import com.teamdev.jxbrowser.chromium.PrintSettings;
import com.teamdev.jxbrowser.chromium.PrintStatus;
import com.teamdev.jxbrowser.chromium.ProductInfo;
import com.teamdev.jxbrowser.chromium.PromptDialogParams;
import com.teamdev.jxbrowser.chromium.ProtocolService;
import com.teamdev.jxbrowser.chromium.ReloadPostDataParams;
import com.teamdev.jxbrowser.chromium.URLRequest;
import com.teamdev.jxbrowser.chromium.URLResponse;
import com.teamdev.jxbrowser.chromium.UnloadDialogParams;
import com.teamdev.jxbrowser.chromium.events.ConsoleListener;
import com.teamdev.jxbrowser.chromium.events.FailLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.FinishLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.LoadAdapter;
import com.teamdev.jxbrowser.chromium.events.LoadListener;
import com.teamdev.jxbrowser.chromium.events.ProvisionalLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.RenderAdapter;
import com.teamdev.jxbrowser.chromium.events.RenderEvent;
import com.teamdev.jxbrowser.chromium.events.RenderListener;
import com.teamdev.jxbrowser.chromium.events.ScriptContextAdapter;
import com.teamdev.jxbrowser.chromium.events.ScriptContextEvent;
import com.teamdev.jxbrowser.chromium.events.StatusListener;
import com.teamdev.jxbrowser.chromium.events.TitleListener;
import com.teamdev.jxbrowser.chromium.internal.ChromiumProfileLock;
import com.teamdev.jxbrowser.chromium.internal.SharedMemoryLibrary;
import com.teamdev.jxbrowser.chromium.swing.BrowserView;
import com.teamdev.jxbrowser.chromium.swing.DefaultDialogHandler;
import com.teamdev.jxbrowser.chromium.swing.internal.LightWeightWidget;
import com.teamdev.jxbrowser.chromium.swing.internal.Widget;
import com.tridium.gx.awt.AwtEnv;
import com.tridium.jx.browser.interop.JxBroadcastChannel;
import com.tridium.net.BHttpObject;
import com.tridium.nre.platform.OperatingSystemEnum;
import com.tridium.pdf.gx.PdfGraphics;
import com.tridium.security.UrlWhitelist;
import com.tridium.ui.swing.BSwingWidget;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.custom.nss.StyleUtils;
import com.tridium.web.servlets.WbServlet;
import com.tridium.workbench.shell.BFontSize;
import com.tridium.workbench.shell.BGeneralOptions;
import com.tridium.workbench.shell.NHyperlinkInfo;
import com.tridium.workbench.web.browser.BIWebBrowserImpl;
import com.tridium.workbench.web.browser.BWebBrowser;
import com.tridium.workbench.web.browser.BWebBrowserOptions;
import com.tridium.workbench.web.browser.BWebWidget;
import com.tridium.workbench.web.browser.BrowserUtil;
import com.tridium.workbench.web.browser.IJs;
import com.tridium.workbench.web.browser.audio.AudioPlayer;
import com.tridium.workbench.web.browser.interop.BroadcastChannel;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.FileUtil;
import javax.baja.pdf.PdfOp;
import javax.baja.spy.BSpy;
import javax.baja.spy.ISpyDir;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BHyperlinkMode;
import javax.baja.ui.BLabel;
import javax.baja.ui.BProgressDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.transfer.Clipboard;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.util.ExecutorUtil;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbView;
import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * JxBrowser-based implementation of BIWebBrowserImpl.
 */
@NiagaraType
@NiagaraSlots
public final class BJxWebBrowserImpl extends BSwingWidget implements BIWebBrowserImpl
{
  /**
   * Type handle registered with the type system for this class; getType returns it.
   */
  public static final Type TYPE = Sys.loadType(BJxWebBrowserImpl.class);     
  
  static
  {
    // Makes the spy page reachable as spy:/jxBrowser, which is the path the page's own clear-cache
    // link points at.
    Spy.ROOT.add("jxBrowser", new JxBrowserSpy());   
  }
 
  /**
   * Not final because the static block below replaces it from a system property; the spy page
   * reports whatever value it ends with.
   */
  private static Level JXBROWSER_LOG_LEVEL = Level.OFF;
  private static final Logger log = Logger.getLogger("webBrowser");
  /**
   * Computed once at class load by probing system preferences; makeBrowserView uses it to pick the
   * profile directory suffix.
   */
  private static final boolean OS_ADMIN = isOsAdmin();

  static
  {
    try
    {
      // Reads niagara.jxbrowser.log, default OFF; Level.parse accepts level names or integer
      // values, and an unparseable value throws, so the catch leaves both this field and the
      // library logger at OFF.
      JXBROWSER_LOG_LEVEL = Level.parse(AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("niagara.jxbrowser.log", "OFF")));
      LoggerProvider.setLevel(JXBROWSER_LOG_LEVEL);
    }
    catch (Exception ignore)
    {
    }
  }
  
  public BJxWebBrowserImpl()
  {
  }
  
  /** {@inheritDoc} */
  @Override
  public Type getType()
  {
    return TYPE;
  }
  
  /**
   * Supplies the Swing component the host widget embeds; initBrowser makes sure jxView is set
   * before it is returned.
   */
  @Override
  public JComponent createContent()
  {
    initBrowser();
    return jxView;
  }
  
  /** {@inheritDoc} */
  @Override
  public boolean preInitialize(Map<String, String> options)
  {
    // Inside a station this returns false unless the caller passes forceStationBrowserInit with
    // exactly the text "true"; the empty default keeps equals from seeing null.
    if (!options.getOrDefault("forceStationBrowserInit", "").equals(Boolean.TRUE.toString()) && Sys.isStation())
    {
      return false; // The following code shouldn't be executed in Station context
    }

    // Once a pre-init failure is recorded, every later call returns false without trying again, as
    // it also does when the servlet flag disables the engine.
    if (!WbServlet.disableJxBrowser && preInitError == null)
    {
      try
      {
        // getAndSet lets only the first caller build the switches and prime the pool; later
        // callers fall through and just report whether preInitError is still null.
        if (!preInit.getAndSet(true))
        {
          List<String> switches = new ArrayList<>();

          if (BWidget.getApplication() != null && BWebBrowserOptions.get().getWebDevelopmentTools())
          {
            // The port comes from niagara.jxbrowser.remoteDebuggingPort, default 9222, and is
            // added only when a Workbench application exists and its options enable web
            // development tools.
            switches.add("--remote-debugging-port=" + REMOTE_DEBUGGING_PORT);
          }

          // Disable "Send usage data to Google"
          switches.add("--disable-google-traffic");

          // Only lightweight views with acceleration left on (the default) get these switches,
          // which turn off GPU use and make the engine render in software at 60 frames per second.
          if (!HEAVYWEIGHT_MODE && LIGHTWEIGHT_ACCELERATION)
          {
            switches.add("--disable-gpu");
            switches.add("--disable-gpu-compositing");
            switches.add("--enable-begin-frame-scheduling");
            switches.add("--software-rendering-fps=60");
          }
          
          // Set language switch
          String sysLang = lookupLanguageCode(Context.getLanguageTag(context));
          // lookupLanguageCode returns null when no locale file matches, in which case no lang
          // switch is passed and the engine keeps its own default.
          if (null != sysLang)
          {
            switches.add("--lang=" + sysLang);
          }
          
          // Switches only affect engines created after this call, so it must run before the lock
          // check and before the pool is primed below.
          BrowserPreferences.setChromiumSwitches(switches.toArray(new String[0]));
          AccessController.doPrivileged((PrivilegedAction<Void>) () ->
          {
            try
            {
              setChromiumDir();

              // Lock check
              if (LOCK_CHECK)
              {
                Browser temp = new Browser(); //It will throw exception if persistence folder is locked or not accessible
                temp.dispose();
              }
            } 
            catch (BrowserException e)
            {
              // JxBrowser is locked or not accessible
            }
            // The privileged action returns null only because PrivilegedAction<Void> requires a
            // value; a BrowserException from the lock check is swallowed, so pre-init still counts
            // as successful.
            return null;
          });

          // Prime the pump
          for (int i = 0; i < Math.max(INITIAL_BROWSER_CACHE_SIZE, 1); i++)
          {
            // Builds INITIAL_BROWSER_CACHE_SIZE views up front (5 by default, never fewer than 1);
            // makeBrowserView also records each one in browserInstances for the spy page.
            browserCache.add(makeBrowserView());
          }
        }
      }
      catch (Throwable e)
      {
        // Any Throwable, including errors raised while loading native code, is kept so the spy
        // page can print its stack trace.
        log.log(Level.SEVERE, "Cannot pre-initialize JxBrowser", e);
        preInitError = e;
      }

      return preInitError == null;
    }
    return false;
  }
  
  private static void setChromiumDir()
  {
    // Only Windows gets an explicit engine directory, the version folder under the platform home;
    // other systems keep the library default.
    if (OperatingSystemEnum.isOS(OperatingSystemEnum.windows))
    {
      BrowserPreferences.setChromiumDir(getJxBrowserDirPath());
    }
  }
  
  private static boolean isOsAdmin()
  {
    // Writing, removing and flushing a test key in the system preference root succeeds only when
    // the process may change system preferences; any exception counts as not admin. System.err is
    // set to null for the probe so the preferences code cannot print its access error, and it is
    // restored in finally. Locking the stream only excludes other code that also locks it.
    return AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> 
    {
      Preferences prefs = Preferences.systemRoot();
      PrintStream systemErr = System.err;
      
       // Avoid printing the Access Exception Error
      synchronized(systemErr) 
      { 
        try 
        {
          System.setErr(null);
          prefs.put("jxBrowserAdminTest", "true");
          prefs.remove("jxBrowserAdminTest");
          prefs.flush();
          
          if (fineLoggable())
          {
            log.fine("JxBrowser is running as an OS Admin");
          }

          return true;
        }
        catch (Exception e)
        {
          if (fineLoggable())
          {
            log.fine("JxBrowser is not running as an OS Admin");
          }
          return false;
        }
        finally 
        {
          System.setErr(systemErr);
        }
      } 
    });
  }
  
  private void initBrowser()
  {
    // Does nothing while both jx and jxView are set, so createContent, doInitialize,
    // executeScript, the cookie methods and the register methods can all call it freely; handlers
    // are attached only when a view is newly acquired.
    if (jx == null || jxView == null)
    {
      if (!browserCache.isEmpty())
      {
        // Takes the oldest pooled view, which close has already blanked to about:blank before
        // pooling.
        jxView = browserCache.remove(0);
        jx = jxView.getBrowser();
        if (fineLoggable())
        {
          logFine("Retrieved BrowserView from cache");
        }
      }
      else
      {
        jxView = makeBrowserView();
        jx = jxView.getBrowser();
        if (fineLoggable())
        {
          logFine("Created new BrowserView");
        }
      }
      
      // With the debug-delay flag on, the remote debugging URL is copied to the clipboard and
      // printed; getDebugUrl gives null outside web development mode.
      if (BWebWidget.DEBUG_DELAY)
      {
        String debugUrl = getDebugUrl();
        Clipboard.getDefault().setContents(TransferEnvelope.make(debugUrl));
        System.out.println("debug URL Copied to Clipboard:");
        System.out.println("" + debugUrl);
      }
      
      // Runs for pooled and new views alike, because close removed the previous owner's handlers
      // before returning the view to the pool.
      initializeBrowserHandlers();

    }
  }
  
  /**
   * Creates a new BrowserView, setting up the shared BrowserContext on first use.
   */
  private static synchronized BrowserView makeBrowserView()
  {
    // Static and synchronized, so only one thread chooses and stores the shared browserContext;
    // every later call just wraps a new Browser in it.
    BrowserView view = AccessController.doPrivileged((PrivilegedAction<BrowserView>) () ->
    {
      if (browserContext == null)
      {
        setChromiumDir();
        // Admin and non-admin processes get separate profile directories, distinguished by the
        // Admin or Op suffix added to the default data directory.
        String defaultDataDir = BrowserContext.defaultContext().getDataDir();
        if(OS_ADMIN) 
        {
          defaultDataDir += ADMIN_SUFFIX;
        }
        else 
        {
          defaultDataDir += OP_SUFFIX;
        }
        long id = SharedMemoryLibrary.getInstance().getCurrentProcessId();
        browserContext = BrowserContext.defaultContext();
        ChromiumProfileLock lock = null;
        int i = 0;
        // The loop runs at least once because lock starts null. For a default directory ending in
        // Op, it tries that directory first, then Op1, Op2 and so on, and stops at the first one
        // whose profile lock, keyed to this process id, is not held.
        while (lock == null || lock.isLocked())
        {
          // First try no suffix
          String dataDir = i == 0 ? defaultDataDir : defaultDataDir + i;
          browserContext = new BrowserContext(new BrowserContextParams(dataDir));
          lock = new ChromiumProfileLock(browserContext.getDataDir(), browserContext.getIdentifier(), id);
          i++;
        }
      }
      // Every view shares browserContext; the engine type is heavyweight only when
      // niagara.jxbrowser.heavyweight is true, otherwise lightweight.
      return new BrowserView(new Browser(HEAVYWEIGHT_MODE ? BrowserType.HEAVYWEIGHT : BrowserType.LIGHTWEIGHT, browserContext));
    });

    // The set holds views weakly, so a view drops out once it is garbage collected; only the spy
    // page and its cache-clear command read it.
    browserInstances.add(view);
    return view;
  }

  private void initializeBrowserHandlers()
  {
    AccessController.doPrivileged((PrivilegedAction<Void>) () ->
    {
      final BWebBrowser browser = getBrowser();
      browser.setFlags(BWebBrowser.contextMenuEnabled, browser.getFlags(BWebBrowser.contextMenuEnabled) | 4);
      browser.setFlags(BWebBrowser.showProgressIndicator, browser.getFlags(BWebBrowser.showProgressIndicator) | 4);

      if (WEBBROWSER_CONSOLE)
      {
        // With webBrowser.console set, every page console message is logged at INFO on the
        // browser's console logger.
        consoleListener = event -> BWebBrowser.consoleLog.info(event.toString());
        jx.addConsoleListener(consoleListener);
      }

      // [workbench] protocol
      ProtocolService protocolService = jx.getContext().getProtocolService();
      protocolService.setProtocolHandler("module", (URLRequest request) -> loadModuleResource(request));
      protocolService.setProtocolHandler("https", (URLRequest request) -> loadModuleResource(request));

      // Dialog handler
      jx.setDialogHandler(new DialogHandler()
      {
        @Override
        public void onAlert(DialogParams dialogParams) {
          // Page alerts become modal Workbench info dialogs owned by the browser widget.
          BDialog.info(browser, dialogParams.getMessage());
        }

        @Override
        public CloseStatus onConfirmation(DialogParams dialogParams) 
        {
          // Only a YES answer lets the page's confirm succeed; any other result, including closing
          // the dialog, reports CANCEL.
          return BDialog.confirm(browser, dialogParams.getMessage()) == BDialog.YES ? CloseStatus.OK : CloseStatus.CANCEL;
        }

        @Override
        public CloseStatus onPrompt(PromptDialogParams promptDialogParams)
        {
          // The text typed in the prompt is handed back to the page when the user confirms.
          String text = BDialog.prompt(browser, "", promptDialogParams.getMessage(), 20);
          // A null from the prompt means the user dismissed it; an empty string still counts as
          // confirmed and is handed back as empty text.
          if (text == null)
          {
            return CloseStatus.CANCEL;
          }
          promptDialogParams.setPromptText(text);
          return CloseStatus.OK;
        }

        @SuppressWarnings("RedundantIfStatement")
        @Override
        public CloseStatus onFileChooser(FileChooserParams fileChooserParams)
        {
          // The Swing-thread lambda reports through this reference. It starts at CANCEL, so an
          // unsupported mode, an interruption, an exception or an empty selection all cancel the
          // page's file input.
          AtomicReference<CloseStatus> retVal = new AtomicReference<>(CloseStatus.CANCEL);
          FileChooserMode mode = fileChooserParams.getMode();
          if (mode == FileChooserMode.Open || mode == FileChooserMode.OpenMultiple || mode == FileChooserMode.Save)
          {
            try
            {
              // invokeAndWait blocks the engine's calling thread until the Workbench chooser
              // closes, so the result is known before this handler returns.
              SwingUtilities.invokeAndWait(() ->
              {
                // Save mode gets a save chooser; both Open modes get an open chooser, with
                // multiple selection only for OpenMultiple.
                BFileChooser chooser = (mode == FileChooserMode.Save) ? BFileChooser.makeSave(BJxWebBrowserImpl.this) : BFileChooser.makeOpen(BJxWebBrowserImpl.this);
                // Null or empty ords are dropped, and for Open modes so are files that do not
                // exist; a Save may name a new file.
                File[] files = Arrays.stream(chooser.show(mode == FileChooserMode.OpenMultiple))
                  .filter(Objects::nonNull)
                  .filter(ord -> !ord.isNull())
                  .map(ord -> (BIFile) ord.get())
                  .map(bfile -> BFileSystem.INSTANCE.pathToLocalFile(bfile.getFilePath()))
                  .filter(file -> mode == FileChooserMode.Save || file.exists())
                  .toArray(File[]::new);

                // A selection was made
                if (files.length > 0)
                {
                  // For example, if the user picks two files in Open mode and one of them no
                  // longer exists, only the existing one is passed on and the result is OK; if
                  // none survives the filters, the result stays CANCEL.
                  fileChooserParams.setSelectedFiles(files);
                  retVal.set(CloseStatus.OK);
                }
              });
            }
            catch (InterruptedException | InvocationTargetException ignore) {}
          }
          return retVal.get();
        }

        @Override
        public CloseStatus onBeforeUnload(UnloadDialogParams unloadDialogParams)
        {
          // These dialogs go to the library's default Swing handler, built fresh on the current
          // jxView for each call.
          return new DefaultDialogHandler(jxView).onBeforeUnload(unloadDialogParams);
        }

        @Override
        public CloseStatus onSelectCertificate(CertificatesDialogParams certificatesDialogParams)
        {
          return new DefaultDialogHandler(jxView).onSelectCertificate(certificatesDialogParams);
        }

        @Override
        public CloseStatus onReloadPostData(ReloadPostDataParams reloadPostDataParams)
        {
          return new DefaultDialogHandler(jxView).onReloadPostData(reloadPostDataParams);
        }

        @Override
        public CloseStatus onColorChooser(ColorChooserParams colorChooserParams)
        {
          return new DefaultDialogHandler(jxView).onColorChooser(colorChooserParams);
        }
      });

      // Popup window handler
      jx.setPopupHandler(params -> 
      {
        // Popups open as a new Workbench tab later on the UI thread; if no shell ancestor is
        // found, the popup is simply dropped.
        BWidget.invokeLater(() ->
        {
          BWbShell shell = BrowserUtil.findWbShell(this);
          if (shell != null)
          {
            shell.hyperlink(new HyperlinkInfo(BOrd.make(params.getURL()), BHyperlinkMode.newTab));
          }
        });
        return null; // Do not browse
      });

      // Status Message Listener
      statusListener = event ->
      {
        String msg = event.getText();
        // Empty status texts are skipped, so when the page clears its status no empty message
        // reaches the widget.
        if (msg != null && !msg.isEmpty())
        {
          BWidget.invokeLater(() -> browser.fireStatusMsg(BString.make(msg)));
        }
      };
      jx.addStatusListener(statusListener);

      // Page Load Listener
      loadListener = new LoadAdapter()
      {
        @Override
        public void onProvisionalLoadingFrame(final ProvisionalLoadingEvent event)
        {
          if (fineLoggable())
          {
            logFine("onProvisionalLoadingFrame called for url " + event.getURL());
          }
          // Sub-frame loads and same-document navigations such as fragment changes are ignored, so
          // only real main-frame navigations update the location and history.
          if (!event.isMainFrame() || event.isSameDocument())
          {
            return;
          }
          BWidget.invokeLater(() ->
          {
            String url = event.getURL();
            if (fineLoggable())
            {
              logFine("onProvisionalLoadingFrame handling url " + url);
            }
            // about:blank is treated as no URL, so the blank page used to reset pooled views never
            // changes the location or adds a history entry.
            if (url.equals("about:blank"))
            {
              url = "";
            }
            if (!url.isEmpty())
            {
              browser.setLocation(url);
            }
            // load sets fromLoad just before starting a load, so the first main-frame navigation
            // after it adds no history entry, while later navigations, such as link clicks, do.
            // The flag is cleared even when the URL was blank.
            if (!fromLoad && !url.isEmpty())
            {
              browser.fireAppendHistory(BOrd.make(event.getURL()));
            }
            fromLoad = false;
          });
        }

        @Override
        public void onFinishLoadingFrame(FinishLoadingEvent event)
        {
          if (fineLoggable())
          {
            logFine("onFinishLoadingFrame called");
          }
          if (!event.isMainFrame())
          {
            return;
          }

          try
          {
            // Outside a station, a large Workbench font size gives one zoom-in step; resetting
            // first keeps the zoom from growing by a step on every page load.
            if (!Sys.isStation() && BGeneralOptions.make().getFontSize() == BFontSize.large)
            {
              jx.zoomReset();
              jx.zoomIn();
            }

            // Reads the engine's current URL rather than the one in the event; about:blank is
            // again treated as empty.
            String url = jx.getURL();
            if (fineLoggable())
            {
              logFine("onFinishLoadingFrame: url " + url);
            }
            if (url.equals("about:blank"))
            {
              url = "";
            }
            if (!url.isEmpty())
            {
              getBrowser().setLocation(url);
            }
            // onLoaded runs on the engine's callback thread, not the UI thread, and before the
            // interop script is injected.
            if (onLoaded != null)
            {
              onLoaded.run();
            }
            // A new main-frame document starts with a fresh script context, so the broadcast
            // script is injected again after every main-frame load.
            injectInterop();

            if (BWidget.getApplication() != null && BWebBrowserOptions.get().getWebDevelopmentTools())
            {
              String debugUrl = AccessController.doPrivileged((PrivilegedAction<String>) jx::getRemoteDebuggingURL);
              System.out.println("*** Chromium debug URL: " + debugUrl);
            }

            // Clearing the flag stops animate from repainting the stripes; the catch below also
            // clears it, so a failure here never leaves the indicator running.
            showProgress = false;

            // callback from IO thread:
            BWidget.invokeLater(() -> 
            {
              if (fineLoggable())
              {
                logFine("onFinishLoadingFrame callback: browser.fireLoaded");
              }
              getBrowser().fireLoaded(BBoolean.TRUE);
              relayout();
              repaint();
            });
          }
          catch (Exception e)
          {
            showProgress = false;
            BWebBrowser.log.log(Level.WARNING, "Failed to load browser content", e);
          }
        }

        /**
         * Reports a main frame load failure to the browser widget.
         */
        @Override
        public void onFailLoadingFrame(FailLoadingEvent event)
        {
          if (fineLoggable())
          {
            logFine("onFailLoadingFrame called");
          }
          if (!event.isMainFrame())
          {
            return;
          }

          // callback from IO thread:
          BWidget.invokeLater(() -> 
          {
            if (fineLoggable())
            {
              logFine("onFailLoadingFrame callback: browser.fireError");
            }
            // Both calls run on the UI thread, and the error text is fired before loaded(false),
            // so listeners see the reason before the failure.
            browser.fireError(BString.make(event.getErrorDescription()));
            browser.fireLoaded(BBoolean.FALSE);
          });
        }
      };
      jx.addLoadListener(loadListener);

      // Title changes come from the engine thread and are applied to the widget on the UI thread.
      titleListener = event -> BWidget.invokeLater(() -> browser.setTitle(event.getTitle()));

      jx.addTitleListener(titleListener);

      // Render Listener
      renderListener = new RenderAdapter()
      {
        @Override
        public void onRenderGone(RenderEvent event)
        {
          if (fineLoggable())
          {
            logFine("onRenderGone called");
          }
          // callback from IO thread:  
          BWidget.invokeLater(() ->
          {
            // While a whitelist block message is pending, only this instance is closed and the
            // pool is kept; otherwise the pool is disposed and the user is alerted. crashDetected
            // is set first in both paths so close skips its wait loop and disposes the view
            // instead of pooling it.
            if (whitelistError != null)
            {
              if (fineLoggable())
              {
                logFine("onRenderGone: result of whitelist error. Disposing BrowserView instance.");
              }
              crashDetected.set(true);
              close();
              return;
            }
            if (fineLoggable())
            {
              logFine("onRenderGone callback: crash detected. Disposing all BrowserViews and alerting user.");
            }
            crashDetected.set(true);
            // disposeAll only touches pooled views; this widget's own view was taken out of the
            // pool when it was acquired.
            disposeAll();

            String errorMessage = "Web Browser crash detected: " + event;
            log.severe(errorMessage);

            BWbShell shell = BrowserUtil.findWbShell(browser);
            if (shell != null)
            {
              // The dialog shows the lexicon's crashMessage text together with the error built
              // above.
              int result = BDialog.open(shell, BDialog.TITLE_ERROR, getLexicon().get("crashMessage"),
                      12, BDialog.ERROR_ICON, new IOException(errorMessage));
              BWbView view = shell.getActiveView();
              if (view != null)
              {
                // The active view's cached hyperlink info and modified flag are cleared before the
                // optional refresh below.
                NHyperlinkInfo.clearCache(view);
                view.clearModified();
              }
              // Only a dialog result of 4 runs the shell's refresh command; any other result
              // leaves the shell as it is.
              if (result == 4)
              {
                shell.getRefreshCommand().invoke();
              }
            }
          });
        }
      };
      jx.addRenderListener(renderListener);

      // Download Handler
      jx.setDownloadHandler(download ->
      {
        // The engine receives true only when the user picked a destination; no choice, an
        // interruption or an exception in the chooser all leave it false, so the download is not
        // allowed.
        final AtomicBoolean retVal = new AtomicBoolean(false);
        try
        {
          SwingUtilities.invokeAndWait(() ->
          {
            BFileChooser chooser = BFileChooser.makeSave(this);
            // The chooser starts with the file name the engine proposed for the download.
            chooser.setDefaultFileName(download.getDestinationFile().getName());
            BOrd[] ords = chooser.show(false);
            if (ords.length > 0)
            {
              // Only the first chosen ord is used, and it is resolved to a local file that becomes
              // the engine's new destination.
              BIFile bfile = (BIFile) ords[0].get();
              download.setDestinationFile(BFileSystem.INSTANCE.pathToLocalFile(bfile.getFilePath()));
              retVal.set(true);
            }
          });
        }
        catch (InterruptedException | InvocationTargetException e)
        {
          // Cancelled
        }

        if (retVal.get())
        {
          // The progress dialog is opened later on the Swing thread, so this handler returns to
          // the engine right away instead of waiting for the download to finish.
          SwingUtilities.invokeLater(() ->
          {
            final Lexicon lex = Lexicon.make(BJxWebBrowserImpl.class);
            BProgressDialog.open(this, lex.get("download"), new BProgressDialog.Worker()
            {
              @Override
              public void doRun() throws Exception
              {
                // Polls every 20 ms, showing the percentage and the destination file name;
                // cancelling the dialog cancels the engine's download.
                while (!download.isCompleted())
                {
                  updateProgress(
                    download.getPercentComplete(),
                    lex.getText("downloading", new Object[] { download.getDestinationFile().getName() }));
                  //noinspection BusyWait
                  Thread.sleep(20L);
                }
              }

              @Override
              public void doCancel() throws Exception
              {
                download.cancel();
              }
            });
          });
        }
        return retVal.get();
      });

      jx.setLoadHandler(new DefaultLoadHandler()
      {
        @Override
        public boolean onLoad(LoadParams params)
        {
          final String url = params.getURL();
          if (fineLoggable())
          {
            logFine("onLoad called for URL " + url + ", load type " + params.getType() + ", load policy " + params.getPolicy());
          }
          if (url.startsWith("module://"))
          {
            BWidget.invokeLater(() ->
            {
              BWbShell shell = BrowserUtil.findWbShell(browser);
              if (shell != null)
              {
                shell.hyperlink(BOrd.make(params.getURL()));
              }
            });
            return true;
          }
          else
          {
            // A load of the current URL or of any non-"Other" type counts as a navigation
            boolean isNavigation = url.equals(jx.getURL()) || params.getType() != LoadParams.LoadType.Other;
            boolean isWhitelisted = isWhitelisted(url);
            if (!isWhitelisted)
            {
              if (fineLoggable())
              {
                logFine("URL " + url + " not allowed by whitelist; canceling load");
              }
              // A blocked navigation stores the localized block message, which paint shows in
              // place of the page, sets the location to the blocked URL and adds the engine's
              // current URL to history. A blocked load that is not a navigation is cancelled
              // without any message.
              if (isNavigation)
              {
                whitelistError = BWebBrowser.getWhitelistBlockedMessage(context);
                getBrowser().setLocation(url);
                browser.fireAppendHistory(BOrd.make(jx.getURL()));
              }
              return true;
            }

            // Any allowed load clears the block message so the page paints normally again, and the
            // library default handler then decides the load.
            whitelistError = null;
            return super.onLoad(params);
          }
        }
      });

      return null;
    });
  }
  
  private static String getJxBrowserDirPath()
  {
    // Gives a path such as platform-home/JxBrowser/library-version, so each library version gets
    // its own engine directory.
    return Sys.getNiagaraHome().toString() + File.separator + "JxBrowser" + File.separator + ProductInfo.getVersion();
  }
  
  /**
   * Finds the Chromium locale matching the given language tag, falling back to
   * shorter tags; returns null if none matches.
   */
  private String lookupLanguageCode(String code) 
  {
    return AccessController.doPrivileged((PrivilegedAction<String>) () ->
    {
      String chromiumDir = getJxBrowserDirPath();
      File localeDir;
      if ((localeDir = new File(chromiumDir, "locales")).exists() && localeDir.isDirectory())
      {
        // Only files ending in .pak are considered, and each name is compared without its
        // extension, ignoring case.
        File[] localeFiles = localeDir.listFiles((dir, name) -> name.endsWith(".pak"));
        File match = Arrays.stream(localeFiles).filter(file -> 
        {
          String fileName = file.getName();
          fileName = fileName.substring(0, fileName.indexOf(".pak"));
          return fileName.equalsIgnoreCase(code);
        }).findFirst().orElse(null);
        
        // Returns the file's own spelling of the locale, not the caller's, so a tag in any letter
        // case maps to the name the engine ships.
        if (null != match) return match.getName().substring(0, match.getName().indexOf(".pak"));
      }

      // Drops the last subtag and tries again; for example zh-Hant-TW is tried, then zh-Hant, then
      // zh, and once one part remains the result is null. This also happens when the locales
      // directory is missing.
      if (code.split("-").length >= 2) return lookupLanguageCode(code.substring(0, code.lastIndexOf("-")));
      
      return null;
    });
  }

  @Override
  protected void doInitialize()
  {
    // webEngInit makes the first initialization after each acquisition start a load; close resets
    // it, so a widget initialized again after closing loads its content again.
    initBrowser();
    if (!webEngInit.getAndSet(true))
    {
      load();
    }
  }

  @Override
  protected void removeFromShell()
  {
    // close now if the browser is flagged to close on stop
    if (getBrowser().isCloseOnStop())
    {
      close();
    }
    super.removeFromShell();
  }

  @Override
  public void close()
  {
    AccessController.doPrivileged((PrivilegedAction<Void>) () ->
    {
      if (fineLoggable())
      {
        logFine("close called");
      }
      // getAndSet makes repeated calls do nothing; a successful load sets closed back to false so
      // the next close does its work.
      if (closed.getAndSet(true))
      {
        if (fineLoggable())
        {
          logFine("already closed");
        }
        return null;
      }
      // No engine was ever acquired, so there are no handlers to remove and no view to pool.
      if (jx == null)
      {
        if (fineLoggable())
        {
          logFine("no browser instance present");
        }
        return null;
      }

      // The loop sleeps one second per pass while the page is still loading and breaks once count
      // passes 5, so it waits at most about six seconds; a detected crash or a disposed engine
      // skips it.
      int count = 0;
      // Sleep a bit to allow the engine to stabilize
      while (!crashDetected.get() && !jx.isDisposed() && jx.isLoading())
      {
        try
        {
          Thread.sleep(1000L);
        }
        catch (InterruptedException ignore)
        {
        }
        if (++count > 5)
        {
          // Just stop
          break;
        }
      }

      // When the page was not loading at all, a 200 ms pause is taken instead.
      if (count == 0)
      {
        // Brief pause
        try
        {
          Thread.sleep(200L);
        }
        catch (InterruptedException ignore)
        {
        }
      }

      if (fineLoggable())
      {
        logFine("removing JxBrowser listeners");
      }
      // Interop is detached before the handlers are removed, while the engine is still usable.
      detachInterop();

      // Remove listeners and handlers
      jx.setDialogHandler(null);
      jx.setDownloadHandler(null);
      if (consoleListener != null)
      {
        jx.removeConsoleListener(consoleListener);
        consoleListener = null;
      }
      if (statusListener != null)
      {
        jx.removeStatusListener(statusListener);
        statusListener = null;
      }
      if (loadListener != null)
      {
        jx.removeLoadListener(loadListener);
        loadListener = null;
      }
      if (titleListener != null)
      {
        jx.removeTitleListener(titleListener);
        titleListener = null;
      }
      if (renderListener != null)
      {
        jx.removeRenderListener(renderListener);
        renderListener = null;
      }
      jx.getContext().getNetworkService().setNetworkDelegate(null);
      jx.setPopupHandler(null);

      jx.stop();
      // After a crash, or when the pool already holds MAX_BROWSER_CACHE_SIZE views (10 by
      // default), the view is disposed and dropped from the spy set instead of being pooled; for
      // example, closing with 10 views already pooled disposes this one.
      if (crashDetected.get() || browserCache.size() >= MAX_BROWSER_CACHE_SIZE)
      {
        browserInstances.remove(jxView);
        jx.dispose();
        if (fineLoggable())
        {
          logFine("BrowserView disposed and removed from cache");
        }
      }
      else
      {
        // The check keeps a view from being added to the pool twice.
        if (!browserCache.contains(jxView))
        {
          // "Blank out" the view by loading "about:blank" into it before adding to cache
          if (fineLoggable())
          {
            logFine("blanking out browser by loading about:blank");
          }
          // Blocks until about:blank has finished loading, so a view never enters the pool still
          // showing the previous owner's page.
          Browser.invokeAndWaitFinishLoadingMainFrame(jx, browser -> jx.loadURL("about:blank"));

          browserCache.add(jxView);
          if (fineLoggable())
          {
            logFine("Returned BrowserView to cache");
          }
        }
      }

      // Clearing both references makes the next initBrowser acquire a view, and resetting the two
      // flags makes doInitialize load again and isInitialized report false.
      jx = null;
      jxView = null;

      webEngInit.set(false);
      contentLoaded.set(false);

      return null;
    });
  }

  @Override
  public void paint(Graphics g)
  {

    // While a navigation is blocked, a themed, word-wrapped label with the error style class is
    // built on each paint and drawn over the whole widget instead of the engine output.
    if (whitelistError != null)
    {
      BLabel label = new BLabel(whitelistError);
      label.setBounds(getX(), getY(), getWidth(), getHeight());
      label.setValign(BValign.top);
      label.setHalign(BHalign.left);
      label.setWordWrapEnabled(true);
      label.layout();
      StyleUtils.addStyleClass(label, "error");
      label.setForeground(Theme.label().getTextBrush(label));
      label.setBackground(Theme.label().getControlBackground(label));
      label.paint(g);
      return;
    }
    
    // PDF export works only for lightweight views, whose first child exposes its rendered image;
    // heavyweight views draw nothing here.
    if (g instanceof PdfGraphics)
    {
      // If PDF Export mode, render the view through a BufferedImage
      try
      {
        if (jxView.getComponentCount() > 0)
        {
          Component comp = jxView.getComponent(0);
          if (comp instanceof LightWeightWidget)
          {
            LightWeightWidget lightWeightWidget = (LightWeightWidget)comp;
            Image image = lightWeightWidget.getImage();
            final BufferedImage bufferedImage = new BufferedImage((int)getWidth(), (int)getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
            final Graphics2D graphics = (Graphics2D)bufferedImage.getGraphics();
            AwtEnv.makeHighQuality(graphics);
            // The backing image is in device pixels, so it is scaled by the inverse of the device
            // scale factor; with a factor of 2 the scale is 0.5 and a 1600-pixel-wide image fills
            // an 800-wide widget.
            double scale = 1.0 / lightWeightWidget.getDeviceScaleFactor();
            graphics.scale(scale, scale);
            graphics.drawImage(image, 0, 0, null);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The frame is encoded to PNG bytes and drawn at the origin as a platform image.
            ImageIO.write(bufferedImage, "PNG", out);
            g.drawImage(BImage.make(out.toByteArray()), 0d, 0d);
          }
        }
      }
      catch(IOException ioe)
      {
        log.log(Level.SEVERE, "Cannot render browser to PDF", ioe);
      }
    }
    else if (showProgress)
    {
      // Custom "indeterminate" progress display
      g.push();
      try
      {
        final double ww = getWidth();
        final double wh = getHeight();

        g.setBrush(progressWndBg);
        g.fillRect(0, 0, ww, wh);

        // The bar is half the widget's width and 20 units tall, centred with ceil; for an 801 by
        // 600 widget, w is 400.5, xOffset is ceil(200.25) = 201 and yOffset is ceil(290) = 290.
        final double w = ww / 2, h = progressHeight;
        final double xOffset = Math.ceil(ww / 2 - w / 2);
        final double yOffset = Math.ceil(wh / 2 - h / 2);

        g.clip(xOffset, yOffset, w, h);
        g.translate(xOffset, yOffset);

        g.setBrush(progressBg);
        g.fillRect(0, 0, w, h);

        g.setBrush(progressFg);

        // diagonal stripes
        for (int i = -(int)(h + 16); i < w; i += 16)
        {
          // Stripes repeat every 16 units starting at -(h + 16) = -36, so slanted stripes also
          // cover the left edge. Each stripe is nine one-unit lines from (x, h) to (x + h, 0), and
          // progressOff slides the whole pattern sideways.
          final int x = i + progressOff;

          g.strokeLine(x, h, x + h, 0);
          g.strokeLine(x + 1, h, x + h + 1, 0);
          g.strokeLine(x + 2, h, x + h + 2, 0);
          g.strokeLine(x + 3, h, x + h + 3, 0);
          g.strokeLine(x + 4, h, x + h + 4, 0);
          g.strokeLine(x + 5, h, x + h + 5, 0);
          g.strokeLine(x + 6, h, x + h + 6, 0);
          g.strokeLine(x + 7, h, x + h + 7, 0);
          g.strokeLine(x + 8, h, x + h + 8, 0);
        }

        // border
        g.setBrush(progressBorder);
        // The border is inset by one so it stays inside the clip set above.
        g.strokeRect(0, 0, w - 1, h - 1);
      }
      finally
      {
        g.pop();
      }
    }
    else if (!HEAVYWEIGHT_MODE)
    {
      // Only lightweight views use the superclass paint; in heavyweight mode nothing is painted
      // here.
      super.paint(g);
    }
  }

  @Override
  public void doLayout(BWidget[] children) 
  {
    super.doLayout(children);
    BrowserView view = jxView;
    if (view != null && view.getComponentCount() > 0)
    {
      try
      {
        // Sizes the library widget to this widget's bounds; any exception, such as a child that is
        // not ready yet, is ignored until the next layout.
        Widget widget = (Widget)view.getComponent(0);
        widget.setBounds(new Rectangle((int)getWidth(), (int)getHeight()));
      }
      catch (Exception e)
      {
        // not ready
      }
    }
  }

  @Override
  public void animate()
  {
    if (showProgress)
    {
      // progressOff cycles 0, 4, 8, 12, 0, one stripe period of 16, so the animation loops without
      // a visible jump.
      progressOff += 4;
      if (progressOff >= 16)
      {
        progressOff = 0;
      }
      repaint();
    }
  }

  @Override
  public int doDragOver(TransferContext cx)
  {
    // Drags are offered to the drop handler only with a live engine, a copy action, the mark
    // format and a handler set; otherwise 0 is returned.
    boolean enabled = AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> (jx != null && !jx.isDisposed()));
    if (enabled && cx.isCopy() && cx.getEnvelope().supports(TransferFormat.mark) && dropHandler != null)
    {
      return dropHandler.doDragOver(cx);
    }
    return 0;
  }

  @Override
  public CommandArtifact doDrop(TransferContext cx) throws Exception
  {
    // Uses the same conditions as doDragOver, and gives null when they fail.
    boolean enabled = AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> (jx != null && !jx.isDisposed()));
    if (enabled && cx.isCopy() && cx.getEnvelope().supports(TransferFormat.mark) && dropHandler != null)
    {
      return dropHandler.doDrop(cx);
    }
    return null;
  }

  private BOrd getActiveOrd()
  {
    String location = getBrowser().getLocation();
    // With a blank location, the active ord is taken from the stored context instead of the page.
    if (location.equals("about:blank") || location.isEmpty())
    {
      return BrowserUtil.getActiveOrd(context);
    }
    else
    {
      return BOrd.make(location);
    }
  }

  @Override
  public String getScheme()
  {
    BOrd ord = getActiveOrd();
    // The scheme, hostname and port getters all throw IllegalStateException when BrowserUtil
    // cannot derive the value from the active ord.
    String scheme = BrowserUtil.getScheme(getActiveOrd());
    if (scheme != null)
    {
      return scheme;
    }
    throw new IllegalStateException("Could not determine scheme from activeOrd " + ord);
  }

  @Override
  public String getHostname()
  {
    BOrd ord = getActiveOrd();
    String hostname = BrowserUtil.getHostname(ord);
    if (hostname != null)
    {
      return hostname;
    }
    throw new IllegalStateException("Could not determine hostname from activeOrd " + ord);
  }

  @Override
  public int getPort()
  {
    BOrd ord = getActiveOrd();
    Integer port = BrowserUtil.getPort(ord);
    if (port != null)
    {
      return port;
    }
    throw new IllegalStateException("Could not determine port from activeOrd " + ord);
  }

  @Override
  public void browserChanged(Property prop, Context cx)
  {
    // If browser's ord property changes
    if (prop == BWebBrowser.ord && content == null)
    {
      context = cx;
      load();
    }
  }

  @Override
  public void browserReload()
  {
    // Does nothing when no engine is attached.
    if (jx != null)
    {
      AccessController.doPrivileged((PrivilegedAction<Void>) ()->
      {
        jx.reload();
        return null;
      });
    }
  }

  // ============= //
  // Js
  // ============ //

  @Override
  public void setDropHandler(BWebBrowser.IWebBrowserDropHandler dropHandler)
  {
    this.dropHandler = dropHandler;
  }

  @Override
  public IJs executeScript(String script)
  {
    initBrowser();
    return AccessController.doPrivileged((PrivilegedAction<IJs>) ()->
    {
      // Blocks until the script returns and wraps the resulting value for the caller.
      return JxJs.make(jx.executeJavaScriptAndReturnValue(script));
    });
  }

  @Override
  public void executeScriptAsync(String script)
  {
    initBrowser();
    AccessController.doPrivileged((PrivilegedAction<Void>) ()->
    {
      // Starts the script without waiting for it or returning its result.
      jx.executeJavaScript(script);
      return null;
    });
  }



  @Override
  public boolean canUseLocalWbResources()
  {
    return !DISABLE_LOCAL_WB_RESOURCES;
  }

  @Override
  public void load(BObject object, Context context)
  {
    /*
      Skip load for null IOrd
     */
    if (object instanceof BOrd && object.isNull())
    {
      return;
    }
    this.content = object;
    this.context = context;
    // No browser instance to load into yet
    if (jx == null)
    {
      return;
    }

    try
    {
      if (onRegisterFunctions != null)
      {
        // onRegisterFunctions runs before every load, so callbacks it registers are in place for
        // the script context the new document creates.
        onRegisterFunctions.run();
      }

      attachInterop();

      // If object is IOrd, resolve it
      if (object instanceof BOrd)
      {
        // An ord is resolved to its target first, so an ord to a file still ends in the file
        // branch below.
        object = ((BOrd)object).get();
      }

      // If object is IFile, get content to string
      if (object instanceof BIFile)
      {
        BIFile file = (BIFile)object;
        // A file's content is read into a string with the platform default charset and later
        // loaded as HTML text.
        try (InputStreamReader reader = new InputStreamReader(file.getInputStream()))
        {
          object = BString.make(FileUtil.readString(reader));
        }
      }

      // Must be set before the load starts so the provisional-load listener skips the history
      // entry for it.
      fromLoad = true;

      if (getBrowser().getShowProgressIndicator()) // only show when requested
      {
        showProgress = true;
        repaint();
      }

      // Invoke handlers
      Object loadObj = object;
      BWbShell shell = BrowserUtil.findWbShell(this);
      try
      {
        if (shell != null)
        {
          // The shell shows busy only while the load is dispatched to the engine, not while the
          // page loads.
          shell.enterBusy();
        }
        AccessController.doPrivileged((PrivilegedAction<String>) ()->
        {
          if (loadObj instanceof BHttpObject)
          {
            String uri = ((BHttpObject)loadObj).getUri();
            if (!jx.isLoading() || !uri.equals(jx.getURL())) // don't restart a load of the same URL already in progress
            {
              jx.loadURL(uri);
            }
          }
          else if (loadObj instanceof BSpy)
          {
            try
            {
              jx.loadHTML(BrowserUtil.createSpyHtml((BSpy)loadObj, this.context));
            }
            catch(RuntimeException e)
            {
              // Unchecked exceptions pass through unchanged and checked ones are wrapped, because
              // a PrivilegedAction cannot throw checked exceptions; the outer catch logs both.
              throw e;
            }
            catch(Exception e)
            {
              throw new RuntimeException(e);
            }
          }
          else
          {
            // Any other object, such as a BString, is loaded as HTML from its toString.
            jx.loadHTML(loadObj.toString());
          }
          // Reached only when the engine accepted the load call; on an exception both flags keep
          // their old values and the failure is only logged.
          closed.set(false);
          contentLoaded.set(true);
          return null;
        });
      }
      finally
      {
        if (shell != null)
        {
          shell.exitBusy();
        }
      }
    }
    catch (Exception e)
    {
      BWebBrowser.log.log(Level.WARNING, "Failed to load browser content: " + object, e);
    }
  }

  @Override
  public void setWhitelist(UrlWhitelist whitelist)
  {
    this.whitelist = whitelist;
  }

  private boolean isWhitelisted(String url)
  {
    // Empty and about:blank URLs always pass, and a null whitelist allows every URL.
    return (url.isEmpty() || "about:blank".equals(url)) // consider these URLs white-listed to avoid hassling the user
            || (whitelist == null || whitelist.test(url));
  }

  @Override
  public void setOnLoaded(Runnable runnable)
  {
    onLoaded = runnable;
  }

  @Override
  public void setOnRegisterFunctions(Runnable runnable)
  {
    onRegisterFunctions = runnable;
  }

  @Override
  public void setUserAgentStyleSheetLocation(String location)
  {
    // no-op
  }


  @Override
  public boolean isInitialized() 
  {
    // True only after doInitialize has run and a load has been handed to the engine since the last
    // close.
    return (webEngInit.get() && contentLoaded.get());
  }
  
  // ================== //
  // Output Handlers
  // ================== //

  @Override
  public Optional<String> fromJsToString(Object value)
  {
    if (value == null)
    {
      return Optional.empty();
    }
    else if (value instanceof IJs)
    {
      return Optional.of(value.toString()); 
    }
    else if (value instanceof JSValue)
    {
      // A raw engine value is wrapped first so a script null or undefined becomes an empty
      // Optional rather than text.
      IJs js = JxJs.make((JSValue)value);
      if (js.isNull())
      {
        return Optional.empty();
      }
      else
      {
        return Optional.of(js.toString());
      }
    }
    else
    {
      return Optional.of(value.toString());
    }
  }

  // ================== //
  // Cookie Handlers
  // ================== //

  @Override
  public boolean isCookiePresent(URI uri, String cookieName, String expectedValue)
  {
    initBrowser();
    return AccessController.doPrivileged((PrivilegedAction<Boolean>) () ->
    {
      CookieStorage cookieStorage = jx.getCookieStorage();
      // Objects.equals lets a null expected value match a cookie whose value is null.
      return cookieStorage.getAllCookies(uri.toASCIIString())
        .stream()
        .anyMatch(cookie -> cookie.getName().equals(cookieName) && Objects.equals(cookie.getValue(), expectedValue));
    });
  }

  @Override
  public Optional<String> getCookieValue(URI uri, String cookieName)
  {
    initBrowser();
    return AccessController.doPrivileged((PrivilegedAction<Optional<String>>)() ->
    {
      CookieStorage cookieStorage = jx.getCookieStorage();
      // Returns the value of the first cookie with that name for the URL, or empty when none
      // matches.
      return cookieStorage.getAllCookies(uri.toASCIIString())
        .stream()
        .filter(cookie -> cookie.getName().equals(cookieName))
        .map(Cookie::getValue)
        .findFirst();
    });
  }

  @Override
  public void removeCookie(URI uri, String cookieName)
  {
    initBrowser();
    AccessController.doPrivileged((PrivilegedAction<Void>) ()->
    {
      CookieStorage cookieStorage = jx.getCookieStorage();
      String url = uri.toASCIIString();
      // Deletes only the first cookie with the name; any others with the same name for that URL
      // stay.
      cookieStorage.getAllCookies(url)
        .stream()
        .filter(cookie -> cookie.getName().equals(cookieName))
        .findFirst()
        .ifPresent(cookieStorage::delete);
      return null;
    });
  }

  @Override
  public void addCookie(URI uri, String cookieName, String cookieValue) throws IOException
  {
    initBrowser();
    String url = uri.toASCIIString();
    AccessController.doPrivileged((PrivilegedAction<Boolean>) ()->
    {
      CookieStorage cookieStorage = jx.getCookieStorage();
      // Sets a session cookie with path "/"; for localhost the domain is passed as an empty
      // string, for other hosts it is the URI's host.
      return cookieStorage.setSessionCookie(url, cookieName, cookieValue, uri.getHost().equals("localhost") ? "" : uri.getHost(), "/", false, true);
    });
  }

  // ================== //
  // Callback Handlers
  // ================== //

  @Override
  public void register(String name, Runnable func)
  {
    initBrowser();
    // Every register method adapts its function to one taking the script's argument array and
    // returning the value the script receives.
    registerCallbackInBrowser(name, (Object[] args) ->
    {
      func.run();
      return null;
    });
  }

  @Override
  public <T, R> void registerFunction(String name, Function<T, R> func)
  {
    initBrowser();
    // Passes only the first script argument, cast unchecked to T; the function's result is
    // returned to the script.
    registerCallbackInBrowser(name, (Object[] args) -> func.apply((T)args[0]));
  }

  @Override
  public <T, U> void registerBiConsumer(String name, BiConsumer<T, U> func)
  {
    initBrowser();
    registerCallbackInBrowser(name, (Object[] args) ->
    {
      func.accept((T)args[0], (U)args[1]);
      return null;
    });
  }

  @Override
  public <T, U, R> void registerBiFunction(String name, BiFunction<T, U, R> func)
  {
    initBrowser();
    registerCallbackInBrowser(name, (Object[] args) -> func.apply((T)args[0], (U)args[1]));
  }

  @Override
  public <T> void registerConsumer(String name, Consumer<T> func)
  {
    initBrowser();
    registerCallbackInBrowser(name, (Object[] args) ->
    {
      func.accept((T)args[0]);
      return null;
    });
  }

  @Override
  public <R> void registerSupplier(String name, Supplier<R> func)
  {
    initBrowser();
    registerCallbackInBrowser(name, (Object[] args) -> func.get());
  }

  @Override
  public void post(Runnable todo)
  {
    // The executor is created on first use under executorMon; its single thread named
    // JxBackgroundThread runs posted tasks one at a time in submission order, and
    // disposeAllAndShutdown discards it so a later post creates a new one.
    synchronized(executorMon)
    {
      if (executorSrv == null)
      {
        executorSrv = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "JxBackgroundThread"));
      }
    }
    executorSrv.submit(todo);
  }

  // ============== //
  // Helpers
  // ============== //
  
  private void load()
  {
    BObject loaded = content;
    // Explicit content wins; otherwise the parent browser's ord is loaded.
    load((loaded != null) ? loaded : (BObject)getBrowser().getOrd(), context);
    // the browser's ord is not kept as content, so that a later ord loads too
    content = loaded;
  }

  private BWebBrowser getBrowser()
  {
    // The parent must be a BWebBrowser; each handler and load path reaches the widget through this
    // cast.
    return (BWebBrowser)getParent();
  }

  private void attachInterop()
  {
    // All instances share one static broadcast channel, and each registers itself on it while it
    // has content.
    BROADCAST_CHANNEL_INTEROP.attach(this);
  }

  private void detachInterop() 
  {
    BROADCAST_CHANNEL_INTEROP.detach(this);
  }

  private void injectInterop()
  {
    try
    {
      // An IOException while injecting is logged and the page is left without the interop script.
      BROADCAST_CHANNEL_INTEROP.injectBroadcastJs(this);
    }
    catch (IOException e)
    {
      log.log(Level.SEVERE, "Injecting Broadcast Interop", e);
    }
  }

  private void registerCallbackInBrowser(String name, Function<Object[], Object> func)
  {
    AccessController.doPrivileged((PrivilegedAction<Void>) ()->
    {
      // The listener installs the function on window each time a new script context is created, so
      // it exists in every later document; a document already loaded does not receive it.
      jx.addScriptContextListener(new ScriptContextAdapter()
      {
        @Override
        public void onScriptContextCreated(ScriptContextEvent event)
        {
          jx.executeJavaScriptAndReturnValue("window").asObject()
            .setProperty(name, (JSFunctionCallback)func::apply);
        }
      });
      return null;
    });
  }

  private static URLResponse loadModuleResource(URLRequest request)
  {
    if (!request.getMethod().equalsIgnoreCase("GET")) return null;

    String url = request.getURL();
    // Convert https://workbench/module/ to module://
    if (url.startsWith("https://workbench/module/"))
    {
      url = url.replace("https://workbench/module/", "module://");
    }

    URLResponse response = null;

    if (url.startsWith("module://"))
    {
      // Truncate query parameters if present
      int queryIndex = url.indexOf("?");
      if(queryIndex > -1) 
      {
        url = url.substring(0, queryIndex);
      }

      BIFile file = (BIFile) BOrd.make(url).get();

      try
      {
        response = new URLResponse();
        response.getHeaders().setHeader("Content-Type", file.getMimeType());
        // The file's MIME type is sent as Content-Type, the wildcard header lets pages from any
        // origin fetch it, and the body is the file's full bytes.
        response.getHeaders().setHeader("Access-Control-Allow-Origin", "*");        
        response.setData(BajaFileUtil.read(file.getStore()));
      }
      catch (IOException e)
      {
        log.log(Level.SEVERE, "Intercepting URL request", e);
      }
    }
    return response;
  }


  // ================================= //
  // Fields
  // ================================= //

  private static final double progressHeight = 20.0;
  /**
   * Colors used only by the indeterminate progress drawing in paint.
   */
  private static final BBrush progressWndBg = BColor.white.toBrush();
  private static final BBrush progressBorder = BColor.grey.toBrush();
  private static final BBrush progressFg = BColor.make(0, 136, 206).toBrush();
  private static final BBrush progressBg = BColor.make(201, 237, 255).toBrush();

  /**
   * The last explicit content passed to load, or null when the parent's ord is used instead.
   */
  private BObject content;
  private Context context;

  private Runnable onRegisterFunctions;
  private Runnable onLoaded;

  private StatusListener statusListener;
  private TitleListener titleListener;
  private LoadListener loadListener;
  private ConsoleListener consoleListener;
  private RenderListener renderListener;
  /**
   * Written by load and read on the UI thread by the provisional-load listener.
   */
  private volatile boolean fromLoad;
  /**
   * Set by load and cleared by the finish-load listener on the engine thread; read by paint and
   * animate.
   */
  private volatile boolean showProgress;
  /**
   * Stripe shift in the progress animation, always one of 0, 4, 8 or 12.
   */
  private volatile int progressOff;

  /**
   * Whether doInitialize has started the first load since the last close.
   */
  private final AtomicBoolean webEngInit = new AtomicBoolean();
  /**
   * Makes close run only once per load; load sets it back to false.
   */
  private final AtomicBoolean closed = new AtomicBoolean();
  private final AtomicBoolean contentLoaded = new AtomicBoolean();
  /**
   * Set only by the render-gone listener and never cleared, so every later close of this widget
   * disposes its view instead of pooling it.
   */
  private final AtomicBoolean crashDetected = new AtomicBoolean();

  private BWebBrowser.IWebBrowserDropHandler dropHandler;

  // JxBrowser
  private Browser jx;
  private BrowserView jxView;

  /**
   * Ensures pre-initialization runs at most once per class load.
   */
  private static final AtomicBoolean preInit = new AtomicBoolean();

  /**
   * First failure of preInitialize; once set, later calls return false and the spy page shows it.
   */
  private static Throwable preInitError;

  /**
   * Idle blanked views shared by all instances; disposeAll locks the list while iterating, as a
   * synchronized list requires.
   */
  private static final List<BrowserView> browserCache = Collections.synchronizedList(new ArrayList<>());
  /**
   * From niagara.jxbrowser.initialCacheSize, default 5, never below 1; for example 0 becomes 1.
   */
  private static final int INITIAL_BROWSER_CACHE_SIZE = Math.max(AccessController.doPrivileged((PrivilegedAction<Integer>)() -> Integer.getInteger("niagara.jxbrowser.initialCacheSize", 5)), 1);
  /**
   * From niagara.jxbrowser.maxCacheSize, default 10, never below 1; close disposes views once the
   * pool reaches this size.
   */
  private static final int MAX_BROWSER_CACHE_SIZE = Math.max(AccessController.doPrivileged((PrivilegedAction<Integer>)() -> Integer.getInteger("niagara.jxbrowser.maxCacheSize", 10)), 1);

  // Set of all created browser instances, for use with the Spy page
  private static final Set<BrowserView> browserInstances = Collections.newSetFromMap(new WeakHashMap<>());

  private static final Object executorMon = new Object();
  /**
   * Volatile so post sees the executor that another thread created under executorMon.
   */
  private static volatile ExecutorService executorSrv;

  // Shared BrowserContext
  private static BrowserContext browserContext;

  // Broadcast Interop
  private static final BroadcastChannel BROADCAST_CHANNEL_INTEROP = new JxBroadcastChannel();

  /**
   * The engine-related flags below are read once at class load from system properties, so changing
   * a property has no effect until the next start.
   */
  private static final boolean WEBBROWSER_CONSOLE = AccessController.doPrivileged((PrivilegedAction<Boolean>) ()-> Boolean.getBoolean("webBrowser.console"));
  private static final boolean HEAVYWEIGHT_MODE = AccessController.doPrivileged((PrivilegedAction<Boolean>) ()-> Boolean.getBoolean("niagara.jxbrowser.heavyweight"));
  /**
   * True unless niagara.jxbrowser.lightweight.accelerated is set to something other than "true",
   * ignoring case.
   */
  private static final boolean LIGHTWEIGHT_ACCELERATION = AccessController.doPrivileged((PrivilegedAction<Boolean>) ()-> System.getProperty("niagara.jxbrowser.lightweight.accelerated", "true").equalsIgnoreCase("true"));
  private static final boolean DISABLE_LOCAL_WB_RESOURCES = AccessController.doPrivileged((PrivilegedAction<Boolean>) ()-> Boolean.getBoolean("niagara.jxbrowser.disableLocalWbResources"));

  private static final boolean LOCK_CHECK = AccessController.doPrivileged((PrivilegedAction<Boolean>)()-> Boolean.getBoolean("niagara.jxbrowser.lockCheck"));

  private static final int REMOTE_DEBUGGING_PORT = AccessController.doPrivileged((PrivilegedAction<Integer>)()-> Integer.getInteger("niagara.jxbrowser.remoteDebuggingPort", 9222));

  /**
   * A null whitelist allows every URL.
   */
  private UrlWhitelist whitelist;
  /**
   * Non-null while a blocked navigation's message is shown; paint draws it and the render listener
   * then closes only this view.
   */
  private String whitelistError;

  /**
   * Appended to the default data directory so admin and non-admin processes use separate profiles.
   */
  private static final String ADMIN_SUFFIX = "Admin";
  private static final String OP_SUFFIX = "Op";

  // ================================= //
  // Spy
  // ================================= //

  private static class JxBrowserSpy extends Spy implements ISpyDir
  {
    @Override
    public String[] list()
    {
      // No child pages are listed; find still answers the cache-clear command by name.
      return new String[0];
    }

    @Override
    public Spy find(String name)
    {
      if (name.equals("clearAllBrowserCaches"))
      {
        // Collecting first lets views that are already unreachable drop out of the weak set before
        // each remaining view's cache is cleared.
        System.gc();
        browserInstances.forEach(view -> view.getBrowser().getCacheStorage().clearCache());
        log.info("Cleared all browser caches");
        // The returned page shows the message and then the normal page below it.
        return new MessageJxBrowserSpy("Cleared all browser caches");
      }
      return null;
    }

    @Override
    public void write(SpyWriter out) throws Exception
    {
      out.w("<h3>JxBrowser</h3>");

      out.w("<h4>Commands</h4>");
      out.w("<div>");
      out.w("<a href='spy:/jxBrowser/clearAllBrowserCaches'>Clear All Browser Caches</a>");
      out.w("</div>");

      out.w("<h4>System Properties</h4>");
      out.startProps();
      out.prop("niagara.jxbrowser.disable", WbServlet.disableJxBrowser);
      out.prop("niagara.jxbrowser.initialCacheSize", INITIAL_BROWSER_CACHE_SIZE);
      out.prop("niagara.jxbrowser.maxCacheSize", MAX_BROWSER_CACHE_SIZE);
      out.prop("niagara.jxbrowser.log", JXBROWSER_LOG_LEVEL);
      out.prop("niagara.jxbrowser.heavyweight", HEAVYWEIGHT_MODE);
      out.prop("niagara.jxbrowser.disableLocalWbResources", DISABLE_LOCAL_WB_RESOURCES);
      out.endProps();

      out.w("<h4>Options</h4>");
      out.startProps();
      // Web development mode needs a Workbench application with the development-tools option on;
      // preInitialize uses the same test.
      boolean webDevMode = BWidget.getApplication() != null && BWebBrowserOptions.get().getWebDevelopmentTools();
      out.prop("Web Development Mode", (webDevMode) ? "Enabled" : "Disabled");
      out.endProps();

      out.w("<h4>Preferences</h4>");
      out.startProps();
      BrowserContext context = browserContext != null ? browserContext : BrowserContext.defaultContext();
      AccessController.doPrivileged((PrivilegedAction<Void>) ()-> 
      {
        // A fresh BWebBrowser is built only to report which type its impl slot holds.
        out.prop("Web Browser Impl", new BWebBrowser().get("impl").getType().toString());
        out.prop("Chromium Dir", BrowserPreferences.getChromiumDir());
        out.prop("Default Accept Language", BrowserPreferences.getDefaultAcceptLanguage());
        out.prop("Cache Dir", context.getCacheDir());
        out.prop("Data Dir", context.getDataDir());
        out.prop("Memory Dir", context.getMemoryDir());
        out.prop("User Agent", BrowserPreferences.getUserAgent());
        out.endProps();
        return null;
      });

      if (preInitError != null)
      {
        out.w("<h4>Pre-initialization Error</h4>");
        StringWriter strWtr = new StringWriter();
        preInitError.printStackTrace(new PrintWriter(strWtr));
        out.w("<pre><code>").safe(strWtr.toString()).w("</code></pre>");
      }

      out.w("<h4>Browser Instances</h4>");
      out.startTable(true);
      out.w("<tr>").thTitle("URL").thTitle("Loading").thTitle("Disposed").thTitle("In use").thTitle("Debug URL").w("</tr>");

      // Try to clean up finalized Browser instances
      System.gc();
      browserInstances.forEach(view ->
      {
        final Browser b = view.getBrowser();
        // A debug URL is fetched only in web development mode; when it comes back empty, the
        // debugging switch was not present at pre-initialization, hence the restart hint.
        String debugUrl = webDevMode ? AccessController.doPrivileged((PrivilegedAction<String>) b::getRemoteDebuggingURL) : "-";
        debugUrl = Objects.toString(debugUrl, "");
        if (debugUrl.isEmpty() && webDevMode)
        {
          debugUrl = "Restart Workbench for browser debug mode!";
        }
        final boolean disposed = b.isDisposed();
        out.w("<tr>");
        out.w("<td align='left' nowrap='true'>").safe(Objects.toString(b.getURL(), "")).w("</td>");
        out.w("<td align='left' nowrap='true'>").w((!disposed && b.isLoading()) ? "Yes" : "No").w("</td>");
        out.w("<td align='left' nowrap='true'>").w(disposed ? "Yes" : "No").w("</td>");
        // A view counts as in use when it is not in the pool.
        out.w("<td align='left' nowrap='true'>").w(browserCache.contains(view) ? "No" : "Yes").w("</td>");
        out.w("<td align='left' nowrap='true'><input onClick='this.select();' size='125' value='").safe(debugUrl).w("'/></td>");
        out.w("</tr>\n");
      });
      out.endTable();
    }
  }

  private static final class MessageJxBrowserSpy extends JxBrowserSpy
  {
    private final String message;

    private MessageJxBrowserSpy(String message)
    {
      this.message = message;
    }

    @Override
    public void write(SpyWriter out) throws Exception
    {
      // Writes the message ahead of the regular page that super.write produces.
      out.write("<br/><b>");
      out.write(message);
      out.write("</b><br/><br/>");
      super.write(out);
    }
  }

  @Override
  public String getFragmentScrollReadyJs()
  {
    // The returned script body gives a truthy value once the document body has non-zero width and
    // height.
    return "return document.body.clientWidth && document.body.clientHeight;";
  }

  private static boolean isWebDevMode()
  {
    return BWidget.getApplication() != null && BWebBrowserOptions.get().getWebDevelopmentTools();
  }

  @Override
  public String getDebugUrl()
  {
    // Null outside web development mode or when no engine is attached.
    if (isWebDevMode() && jx != null)
    {
      return AccessController.doPrivileged((PrivilegedAction<String>) jx::getRemoteDebuggingURL);
    }
    return null;
  }

  @Override
  public boolean supportsNativePdfExport()
  {
    return true;
  }
  
  @Override
  public void exportToNativePdf(PdfOp op) throws Exception
  {
    final CountDownLatch latch = new CountDownLatch(1);
    // The PDF is printed to a temporary file under the user home's temp directory, then piped to
    // the export stream.
    File dir = new File(Sys.getNiagaraUserHome(), "temp");
    //noinspection ResultOfMethodCallIgnored
    dir.mkdirs();
    File file = File.createTempFile("temp", ".pdf", dir);
    file.deleteOnExit();
    jx.setPrintHandler(printJob ->
    {
      PrintSettings settings = printJob.getPrintSettings();

      // Landscape is chosen when the export is wider than it is tall, and the longer side picks
      // the paper; for example width 1190.4 by height 841.9 is landscape, rounds to 1190 and gets
      // ISO_A3.
      boolean landscape = op.getWidth() > op.getHeight();
      settings.setLandscape(landscape);

      int size = Math.round(landscape ? (float)op.getWidth() : (float)op.getHeight());
      if (fineLoggable())
      {
        logFine("Native PDF Export paper size from export: " + size);
      }

      PaperSize paperSize;
      switch (size)
      {
        case 841: paperSize = PaperSize.ISO_A4;     break;
        case 1190: paperSize = PaperSize.ISO_A3;    break;
        case 1683: paperSize = PaperSize.ISO_A2;    break;
        case 2383: paperSize = PaperSize.ISO_A1;    break;
        case 792: paperSize = PaperSize.NA_LETTER;  break;
        case 1008: paperSize = PaperSize.NA_LEGAL;  break;
        // Any size without an exact match, such as 842, gets the default paper.
        default: paperSize = PaperSize.DEFAULT;     break;
      }

      if (fineLoggable())
      {
        logFine("Native PDF Export paper: " + paperSize);
      }

      settings.setPaperSize(paperSize);
      
      settings.setPrintToPDF(true);
      settings.setPDFFilePath(file.getAbsolutePath());
      // The print job listener releases the latch so the export can read the finished file.
      printJob.addPrintJobListener(event -> latch.countDown());
      return PrintStatus.CONTINUE;
    });
    jx.print();

    try
    {
      //noinspection ResultOfMethodCallIgnored
      latch.await(60L, TimeUnit.SECONDS);
    }
    catch (InterruptedException ignore) {}

    try (InputStream in = new FileInputStream(file))
    {
      FileUtil.pipe(in, op.getOutputStream());
    }
    finally
    {
      //noinspection ResultOfMethodCallIgnored
      file.delete();
      // The temporary file is deleted and the print handler removed even when piping fails.
      jx.setPrintHandler(null);
    }
  }

  @Override
  public void playSound(BOrd sound)
  {
    // Both sound methods go through the shared audio player, not the engine.
    AudioPlayer.getInstance().play(sound);
  }

  @Override
  public void stopSound(BOrd sound)
  {
    AudioPlayer.getInstance().stop(sound);
  }

  private static boolean fineLoggable()
  {
    return log.isLoggable(Level.FINE);
  }

  private void logFine(String message)
  {
    // Each message is prefixed with the view's hash code so log lines from different instances can
    // be told apart.
    String prefix = "(BrowserView: " + (jxView == null ? "null" : jxView.hashCode()) + ") ";
    log.fine(prefix + message);
  }

  private static void disposeAll()
  {
    // Holds the list lock for the whole iteration, as a synchronized list requires; the finally
    // clears the pool even if one dispose throws.
    synchronized (browserCache)
    {
      AccessController.doPrivileged((PrivilegedAction<Object>) () ->
      {
        try
        {
          for (final BrowserView browserView : browserCache)
          {
            browserView.getBrowser().dispose();
          }
        }
        finally
        {
          browserCache.clear();
        }
        return null;
      });
    }
  }

  public static void disposeAllAndShutdown()
  {
    try
    {
      // Only pooled views are disposed; views still held by open widgets are not touched, and the
      // executor is shut down even if disposal throws.
      disposeAll();
    }
    finally
    {
      synchronized(executorMon)
      {
        if (executorSrv != null)
        {
          ExecutorUtil.shutdown(executorSrv);
          executorSrv = null;
        }
      }
    }
  }
}
