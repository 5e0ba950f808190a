package com.tridium.jx.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSObject;
import com.teamdev.jxbrowser.chromium.swing.BrowserView;
import com.tridium.net.BHttpObject;
import com.tridium.security.UrlWhitelist;
import com.tridium.workbench.web.browser.BIWebBrowserImpl;
import com.tridium.workbench.web.browser.BWebBrowser;
import com.tridium.workbench.web.browser.IJs;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Context;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The workbench web browser through its Chromium engine (the library's stand-in renders nothing):
 * loads, the Java functions a page calls, the broadcast channel between pages of one origin, the
 * whitelist and cookies.
 */
class BJxWebBrowserImplTest
{
  private final BComponent root = new BComponent();

  @AfterEach
  void stop()
  {
    // closed, the pages leave the broadcast channel
    for (BWebBrowser b : root.getChildren(BWebBrowser.class)) b.close();
    root.stop();
  }

  @Test
  void loadsContentAndBridgesJavaFunctions()
    throws Exception
  {
    BWebBrowser browser = browser("b");
    BIWebBrowserImpl impl = browser.getImpl();
    assertTrue(impl instanceof BJxWebBrowserImpl);
    AtomicInteger loads = new AtomicInteger();
    browser.setOnLoaded(loads::incrementAndGet);
    impl.setOnRegisterFunctions(() -> impl.<Double, Integer>registerFunction("twice", x -> (int)(2 * x)));

    browser.load(BString.make("<html><head><title>Hello</title></head><body/></html>"), context("ip:localhost|https://localhost:8443/a"));

    assertEquals("Hello", browser.getTitle());
    assertTrue(browser.getLoadedFuture().isDone());
    assertEquals(1, loads.get());
    assertTrue(impl.isInitialized());
    IJs window = browser.executeScript("window");
    assertEquals(42, window.call("twice", 21).toInt());
    // the page's BroadcastChannel is injected after the load
    assertTrue(scripts(impl).stream().anyMatch(s -> s.contains("window.BroadcastChannel = BroadcastChannel")));
  }

  @Test
  void broadcastReachesTheBrowsersOfTheSameOrigin()
  {
    BWebBrowser a = browser("a");
    BWebBrowser b = browser("b");
    BWebBrowser c = browser("c");
    a.load(BString.make("<html/>"), context("ip:localhost|https://localhost:8443/a"));
    b.load(BString.make("<html/>"), context("ip:localhost|https://localhost:8443/b"));
    c.load(BString.make("<html/>"), context("ip:localhost|https://localhost:9443/c"));

    JSObject message = new JSObject();
    message.setProperty("channelName", "alarms");
    message.setProperty("channelId", "a1");
    message.setProperty("data", "{\"n\":1}");
    a.executeScript("window").call("$interop_BroadcastChannel_postMessage", message);

    String expected = "BroadcastChannel.$interop_onmessage({  channelName: 'alarms',  channelId: 'a1',  event: {     data: JSON.parse('{\"n\":1}')  }});";
    assertTrue(scripts(b.getImpl()).contains(expected), String.valueOf(scripts(b.getImpl())));
    assertTrue(scripts(a.getImpl()).contains(expected), "the poster's own page gets it too");
    assertFalse(scripts(c.getImpl()).contains(expected), "another port is another origin");
  }

  @Test
  void whitelistKeepsOtherPagesOut(@TempDir Path dir)
    throws Exception
  {
    Path allowed = Files.writeString(dir.resolve("allowed.html"), "<html><title>Allowed</title></html>");
    Path blocked = Files.writeString(dir.resolve("blocked.html"), "<html><title>Blocked</title></html>");
    BWebBrowser browser = browser("b");
    browser.getImpl().setWhitelist(new UrlWhitelist(allowed.toUri().toString()));

    browser.load(new BHttpObject(blocked.toUri().toString()), null);
    assertEquals("", browser.getTitle());
    assertFalse(browser.getLoadedFuture().isDone());

    browser.load(new BHttpObject(allowed.toUri().toString()), null);
    assertEquals("Allowed", browser.getTitle());
    assertEquals(allowed.toUri().toString(), browser.getLocation());
  }

  @Test
  void showsEachOrdItIsGiven(@TempDir Path dir)
    throws Exception
  {
    Path first = Files.writeString(dir.resolve("first.html"), "<html><title>First</title></html>");
    Path second = Files.writeString(dir.resolve("second.html"), "<html><title>Second</title></html>");
    BWebBrowser browser = browser("b");
    browser.setOrd(BOrd.make("file:" + first));
    assertEquals("First", browser.getTitle());
    browser.setOrd(BOrd.make("file:" + second));
    assertEquals("Second", browser.getTitle());
  }

  @Test
  void keepsCookiesBySite()
    throws Exception
  {
    BIWebBrowserImpl impl = browser("b").getImpl();
    URI site = URI.create("https://localhost:8443/a");
    impl.addCookie(site, "session", "s1");
    assertTrue(impl.isCookiePresent(site, "session", "s1"));
    assertEquals(Optional.of("s1"), impl.getCookieValue(URI.create("https://localhost:8443/other"), "session"));
    assertEquals(Optional.empty(), impl.getCookieValue(URI.create("https://localhost:9443/a"), "session"));
    impl.removeCookie(site, "session");
    assertFalse(impl.isCookiePresent(site, "session", "s1"));
  }

  /** A started browser whose engine may run here (as a PDF export forces it in a station). */
  private BWebBrowser browser(String name)
  {
    BWebBrowser browser = new BWebBrowser();
    browser.setForceStationInit(true);
    root.add(name, browser);
    root.start();
    browser.start();
    assertTrue(browser.isEngineAvailable());
    return browser;
  }

  private static Context context(String activeOrd)
  {
    return BFacets.make("activeOrd", BString.make(activeOrd));
  }

  /** The scripts the engine ran in the page. */
  private static List<String> scripts(BIWebBrowserImpl impl)
  {
    Browser engine = ((BrowserView)((BJxWebBrowserImpl)impl).getContent()).getBrowser();
    return engine.getScripts();
  }
}
