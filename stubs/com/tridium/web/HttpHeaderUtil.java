// Stand-in for the station's web framework (com.tridium.web.HttpHeaderUtil): the cache headers of a
// file's response.
package com.tridium.web;

import javax.baja.file.BIFile;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class HttpHeaderUtil
{
  public static final int MAX_AGE_ONE_DAY = 86400;
  public static final int MAX_AGE_THREE_DAYS = 3 * MAX_AGE_ONE_DAY;

  /** Whether the file changed after the request's If-Modified-Since date (true when it has none). */
  public static boolean isModifiedSince(HttpServletRequest req, BIFile file)
  {
    long since = req.getDateHeader("If-Modified-Since");
    return since < 0 || file.getLastModified().getMillis() / 1000 > since / 1000;
  }

  /** Whether the file's response may carry an expiry: files of modules, which do not change. */
  public static boolean shouldAddExpires(BIFile file) { return String.valueOf(file.getNavOrd()).startsWith("module:"); }

  /** The response may be kept for the seconds, then checked again. */
  public static void cacheAndRevalidateAfter(HttpServletResponse res, int maxAgeSeconds)
  {
    res.setHeader("Cache-Control", "max-age=" + maxAgeSeconds + ", must-revalidate");
  }

  /** The response may be kept for the seconds. */
  public static void setCacheHeader(HttpServletResponse res, int maxAgeSeconds)
  {
    res.setHeader("Cache-Control", "max-age=" + maxAgeSeconds);
  }

  private HttpHeaderUtil() {}
}
