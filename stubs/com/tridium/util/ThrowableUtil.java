// Stand-in for the framework's exception helper (com.tridium.util.ThrowableUtil).
package com.tridium.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ThrowableUtil
{
  private ThrowableUtil() {}

  public static String dumpToString(Throwable t)
  {
    StringWriter s = new StringWriter();
    t.printStackTrace(new PrintWriter(s));
    return s.toString();
  }
}
