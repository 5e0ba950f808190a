// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): the cookies of a browser context, by site (the scheme, host and port of a URL).
package com.teamdev.jxbrowser.chromium;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CookieStorage
{
  /** The cookies of the site of the URL. */
  public synchronized List<Cookie> getAllCookies(String url)
  {
    List<Cookie> list = new ArrayList<>();
    for (Cookie c : cookies) if (site(c.getUrl()).equals(site(url))) list.add(c);
    return list;
  }

  public synchronized List<Cookie> getAllCookies() { return new ArrayList<>(cookies); }

  /** Set a cookie that lasts as long as the session; one of the same site and name is replaced. */
  public synchronized boolean setSessionCookie(String url, String name, String value, String domain, String path, boolean secure, boolean httpOnly)
  {
    cookies.removeIf(c -> c.getName().equals(name) && site(c.getUrl()).equals(site(url)));
    cookies.add(new Cookie(url, name, value, domain, path, secure, httpOnly));
    return true;
  }

  public synchronized int delete(Cookie cookie) { return cookies.remove(cookie) ? 1 : 0; }

  public synchronized int deleteAll() { int n = cookies.size(); cookies.clear(); return n; }

  private static String site(String url)
  {
    try
    {
      URI u = URI.create(url);
      return u.getScheme() + "://" + u.getHost() + ":" + u.getPort();
    }
    catch (IllegalArgumentException e) { return url; }
  }

  private final List<Cookie> cookies = new ArrayList<>();
}
