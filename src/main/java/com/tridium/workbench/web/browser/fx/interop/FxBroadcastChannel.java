package com.tridium.workbench.web.browser.fx.interop;

import com.tridium.workbench.web.browser.BIWebBrowserImpl;
import com.tridium.workbench.web.browser.interop.BroadcastChannel;

import netscape.javascript.JSObject;

/**
 * The BroadcastChannel interop implementation relies on platform-specific
 * type conversion, so this implementation converts the JSObject passed
 * from a JavaFX browser into a BroadcastChannelEvent.
 */
public class FxBroadcastChannel extends BroadcastChannel
{
  @Override
  protected BroadcastChannelEvent toEvent(BIWebBrowserImpl impl, Object data)
  {
    // The cast assumes the page script always posts an object carrying channelName, channelId and
    // data, with all three already held as strings; data is expected to be JSON text, not a parsed
    // value.
    JSObject obj = (JSObject) data;
    Object channelName = obj.getMember("channelName");
    Object channelId = obj.getMember("channelId");
    Object dataJSON = obj.getMember("data");
    return new BroadcastChannelEvent(
        (String) channelName,
        (String) channelId,
        (String) dataJSON
    );

  }
}
