// Stand-in for the framework's HTTP helpers (com.tridium.net): the RFC 1123 dates of HTTP headers.
package com.tridium.net;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public final class HttpDateFormat
{
  private HttpDateFormat() {}

  /** The millis of an HTTP date. */
  public static long parse(String s)
  {
    return ZonedDateTime.parse(s.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
  }

  public static String format(long millis)
  {
    return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC));
  }
}
