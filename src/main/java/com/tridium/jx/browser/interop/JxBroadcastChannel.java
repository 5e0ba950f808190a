package com.tridium.jx.browser.interop;

import com.teamdev.jxbrowser.chromium.JSObject;
import com.tridium.workbench.web.browser.BIWebBrowserImpl;
import com.tridium.workbench.web.browser.interop.BroadcastChannel;

/**
 * Reads broadcast channel events from JxBrowser JavaScript objects.
 */
public class JxBroadcastChannel extends BroadcastChannel
{
  /**
   * Converts a {@link BroadcastChannel.BroadcastChannelEvent} from the Javascript representation to
   * a Java object capable of holding the same information.
   * 
   * @param browser The current browser instance
   * @param object The JavaScript object
   * @return BroadcastChannelEvent The converted event object
   */
  protected BroadcastChannelEvent toEvent(BIWebBrowserImpl browser, final Object object)
  {
    // The cast assumes the caller passes a JxBrowser JSObject; any other type fails here with a
    // ClassCastException.
    JSObject jso = (JSObject)object;
    String channelName = jso.getProperty("channelName").asString().getStringValue();
    String channelId = jso.getProperty("channelId").asString().getStringValue();
    // The payload is read as a string, so the page must send data already serialized to JSON
    // rather than as a raw object.
    String dataJSON = jso.getProperty("data").asString().getStringValue();
    return new BroadcastChannelEvent(channelName, channelId, dataJSON);
  }
}
