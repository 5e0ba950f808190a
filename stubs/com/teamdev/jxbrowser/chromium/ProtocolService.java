// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): the handlers that answer the requests of a URL scheme.
package com.teamdev.jxbrowser.chromium;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProtocolService
{
  public void setProtocolHandler(String scheme, ProtocolHandler handler)
  {
    if (handler == null) handlers.remove(scheme);
    else handlers.put(scheme, handler);
  }

  public ProtocolHandler getProtocolHandler(String scheme) { return handlers.get(scheme); }

  private final Map<String, ProtocolHandler> handlers = new ConcurrentHashMap<>();
}
