package com.tridium.workbench.web.browser;

import com.tridium.security.UrlWhitelist;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIWebBrowserImpl is the browser engine behind a BWebBrowser: the widget that
 * the browser holds in its "impl" slot.  It loads the browser's ord or content,
 * runs scripts, bridges Java functions into the page and keeps the page's
 * cookies; it reports back through the browser's fire and set methods.
 */
public interface BIWebBrowserImpl
  extends BInterface
{
  Type TYPE = Sys.loadType(BIWebBrowserImpl.class);

  /** Whether the engine can run here (the options hold "forceStationBrowserInit"). */
  boolean preInitialize(Map<String, String> options);

  /** The browser's ord, contextMenuEnabled or showProgressIndicator changed. */
  void browserChanged(Property prop, Context cx);
  void browserReload();
  void close();

  /** Show an ord, file, http object, spy page or text. */
  void load(BObject object, Context cx);
  void setWhitelist(UrlWhitelist whitelist);
  void setOnRegisterFunctions(Runnable onRegisterFunctions);
  void setOnLoaded(Runnable onLoaded);
  boolean isInitialized();

  /** The scheme, host name and port of the page shown (or of the load context's active ord). */
  String getScheme();
  String getHostname();
  int getPort();

  /** A script (the body of a function) that answers whether the page may scroll to a fragment. */
  String getFragmentScrollReadyJs();
  IJs executeScript(String script);
  void executeScriptAsync(String script);
  boolean canUseLocalWbResources();
  void setUserAgentStyleSheetLocation(String location);
  /** Run on the engine's thread. */
  void post(Runnable r);
  Optional<String> fromJsToString(Object o);

  boolean isCookiePresent(URI uri, String name, String value);
  Optional<String> getCookieValue(URI uri, String name);
  void removeCookie(URI uri, String name);
  void addCookie(URI uri, String name, String value) throws IOException;

  /** Java functions the page calls as window members of the name. */
  void register(String name, Runnable func);
  <T> void registerConsumer(String name, Consumer<T> func);
  <T, U> void registerBiConsumer(String name, BiConsumer<T, U> func);
  <T, R> void registerFunction(String name, Function<T, R> func);
  <T, U, R> void registerBiFunction(String name, BiFunction<T, U, R> func);
  <R> void registerSupplier(String name, Supplier<R> func);
  /** Keep a Java object handed to the page alive while the page shows. */
  default void registerObject(Object o) {}

  void setDropHandler(BWebBrowser.IWebBrowserDropHandler dropHandler);

  /** The address of the host as the page should name it. */
  default String toHostAddr(BHost host) { return toDefaultHostAddr(host); }

  /** The host's name; the local host is "localhost". */
  static String toDefaultHostAddr(BHost host)
  {
    if (host == null) return "localhost";
    String name = host.getHostname();
    return name == null || name.isEmpty() || name.equals("local") ? "localhost" : name;
  }

  /** The URL of the engine's remote debugger, or null. */
  String getDebugUrl();

  default boolean supportsNativePdfExport() { return false; }
  default void exportToNativePdf(PdfOp op) throws Exception
  {
    throw new UnsupportedOperationException("the browser engine cannot write PDF");
  }

  void playSound(BOrd sound);
  void stopSound(BOrd sound);
}
