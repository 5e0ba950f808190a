// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): answers a request of its URL scheme (null: the engine answers).
package com.teamdev.jxbrowser.chromium;

@FunctionalInterface
public interface ProtocolHandler
{
  URLResponse onRequest(URLRequest request);
}
