// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): a cookie of a site.
package com.teamdev.jxbrowser.chromium;

public class Cookie
{
  public Cookie(String url, String name, String value, String domain, String path, boolean secure, boolean httpOnly)
  {
    this.url = url; this.name = name; this.value = value; this.domain = domain; this.path = path;
    this.secure = secure; this.httpOnly = httpOnly;
  }

  public String getName() { return name; }
  public String getValue() { return value; }
  public String getDomain() { return domain; }
  public String getPath() { return path; }
  public boolean isSecure() { return secure; }
  public boolean isHTTPOnly() { return httpOnly; }
  String getUrl() { return url; }

  private final String url, name, value, domain, path;
  private final boolean secure, httpOnly;
}
