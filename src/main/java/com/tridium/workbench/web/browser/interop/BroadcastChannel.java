/*
 * Relays messages between browser instances. attach registers a consumer in each browser; when a
 * page posts through it, the subclass's toEvent converts the raw payload and every registered
 * listener is notified. The built-in forwarding listener then runs a script in each connected
 * browser with the same scheme, hostname and port as the source, including the source itself if it
 * is attached. The forwarded script calls BroadcastChannel.$interop_onmessage, which must exist in
 * the receiving page. injectBroadcastJs loads the module script file and runs it in a browser.
 */
package com.tridium.workbench.web.browser.interop;

import com.tridium.workbench.web.browser.BIWebBrowserImpl;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.WeakHashMap;

import javax.baja.file.types.text.BJavascriptFile;
import javax.baja.naming.BOrd;

/**
 * The {@code BroadcastChannel} interop class is used to forward messages sent
 * via the JS {@code BroadcastChannel object} API between all browsers with the
 * same scheme, hostname, and port.
 *
 */
public abstract class BroadcastChannel
{
  protected BroadcastChannel()
  {
    // Field initializers run before this body, so listeners already exists. The listener set holds
    // its members weakly, so the forwarding listener stays registered only because the
    // forwardingListener field keeps a strong reference to it.
    listeners.add(forwardingListener);
  }

  /**
   * Subclasses turn the platform-specific payload passed to the consumer into an event;
   * FxBroadcastChannel reads it from a JSObject.
   */
  protected abstract BroadcastChannelEvent toEvent(BIWebBrowserImpl browser, Object object);

  public void attach(BIWebBrowserImpl browser)
  {
    // A repeated attach of the same browser is ignored, so the consumer is registered only once
    // while the browser stays attached.
    if (!connectedBrowsers.contains(browser))
    {
      connectedBrowsers.add(browser);
      browser.registerConsumer("$interop_BroadcastChannel_postMessage", (o) -> interopFromBrowser(browser, o));
    }
  }

  public void injectBroadcastJs(BIWebBrowserImpl browser) throws IOException
  {
    BJavascriptFile jsFile = (BJavascriptFile) JS_FILE.get();
    // new String(byte[]) decodes the file with the platform default charset.
    String source = new String(jsFile.read());
    browser.executeScript(source);
  }

  public void detach(BIWebBrowserImpl browser)
  {
    // After this the browser no longer receives forwarded events.
    connectedBrowsers.remove(browser);
  }

  public void addListener(BroadcastChannelEventListener listener)
  {
    listeners.add(listener);
  }

  public void removeListener(BroadcastChannelEventListener listener)
  {
    listeners.remove(listener);
  }

  private void interopFromBrowser(BIWebBrowserImpl sourceBrowser, Object event)
  {
    // Conversion happens once, and the same event object is passed to every listener.
    BroadcastChannelEvent bcEvent = toEvent(sourceBrowser, event);
    listeners.forEach(listener -> listener.onEvent(sourceBrowser, bcEvent));
  }

  @FunctionalInterface
  public static interface BroadcastChannelEventListener
  {
    void onEvent(BIWebBrowserImpl sourceBrowser, BroadcastChannelEvent event);
  }

  public static class BroadcastChannelEvent
  {
    public BroadcastChannelEvent(String channelName, String channelId, String dataJSON)
    {
      this.channelName = channelName;
      this.channelId = channelId;
      this.dataJSON = dataJSON;
    }

    public String getChannelName()
    {
      return channelName;
    }

    public String getChannelId()
    {
      return channelId;
    }

    public String getDataJSON()
    {
      return dataJSON;
    }

    // The escaped data JSON is parsed again in the receiving browser
    private String getEventJSON()
    {
      // Values are embedded in single-quoted JS string literals, so they are escaped first and
      // JSON.parse rebuilds the data in the receiving page. For example, channelName it's becomes
      // 'it\'s', and data {"x":1} becomes JSON.parse('{"x":1}').
      return "{" +
          "  channelName: '" + jsonSafe(channelName) + "'," +
          "  channelId: '" + jsonSafe(channelId) + "'," +
          "  event: {" +
          "     data: JSON.parse('" + jsonSafe(dataJSON) + "')" +
          "  }" +
          "}";
    }

    private String channelName;
    private String channelId;
    private String dataJSON;
  }

  private class ForwardingListener implements BroadcastChannelEventListener
  {
    @Override
    public void onEvent(BIWebBrowserImpl sourceBrowser, BroadcastChannelEvent event)
    {
      // A browser always shares an origin with itself, so the sender also receives its own message
      // when it is attached.
      connectedBrowsers.stream()
        .filter(browser -> shareOrigin(sourceBrowser, browser))
        .forEach(browser -> {
          String script = "BroadcastChannel.$interop_onmessage(" + event.getEventJSON() + ");";
          browser.executeScriptAsync(script);
        });
    }
  }

  private static String jsonSafe(String dataJSON)
  {
    // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
    // not doubled again: it's gives it\'s, and a\b gives a\\b.
    return dataJSON.replace("\\", "\\\\").replace("'", "\\'");
  }

  private static boolean shareOrigin(BIWebBrowserImpl b1, BIWebBrowserImpl b2)
  {
    // Two browsers share an origin only when scheme, hostname and port all match.
    return b1.getScheme().equals(b2.getScheme()) &&
           b1.getHostname().equals(b2.getHostname()) &&
           b1.getPort() == b2.getPort();
  }

  private static BOrd JS_FILE = BOrd.make("module://workbench/com/tridium/workbench/web/browser/interop/BroadcastChannel.js");

  /**
   * Because the keys are weak, a listener that the caller no longer references can drop out of the
   * set without removeListener, so callers must keep their own reference.
   */
  private Collection<BroadcastChannelEventListener> listeners = Collections.newSetFromMap(new WeakHashMap<>());
  private ForwardingListener forwardingListener = new ForwardingListener();
  private Collection<BIWebBrowserImpl> connectedBrowsers = new HashSet<>();
}
