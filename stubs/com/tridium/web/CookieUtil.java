// Stand-in for the station's web framework (com.tridium.web): making and finding cookies.
package com.tridium.web;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public final class CookieUtil
{
  private CookieUtil() {}

  /** A cookie for the whole site, hidden from scripts, kept maxAge seconds (-1: for the browser session). */
  public static Cookie createCookie(String name, String value, int maxAge)
  {
    Cookie c = new Cookie(name, value);
    c.setPath("/");
    c.setHttpOnly(true);
    c.setMaxAge(maxAge);
    return c;
  }

  /** The request's cookie of that name, or null. */
  public static Cookie getCookieFromName(HttpServletRequest req, String name)
  {
    Cookie[] cookies = req.getCookies();
    if (cookies != null) for (Cookie c : cookies) if (c.getName().equals(name)) return c;
    return null;
  }

  /** One year, in seconds. */
  public static final int COOKIE_AGE = 365 * 24 * 60 * 60;
}
