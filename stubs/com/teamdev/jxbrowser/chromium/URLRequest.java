// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): a request the page makes.
package com.teamdev.jxbrowser.chromium;

public class URLRequest
{
  public URLRequest(String method, String url) { this.method = method; this.url = url; }

  public String getMethod() { return method; }
  public String getURL() { return url; }

  private final String method;
  private final String url;
}
