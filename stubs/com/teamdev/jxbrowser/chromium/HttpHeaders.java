// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): the headers of a response.
package com.teamdev.jxbrowser.chromium;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpHeaders
{
  public void setHeader(String name, String value) { headers.put(name, value); }
  public String getHeader(String name) { return headers.get(name); }

  private final Map<String, String> headers = new LinkedHashMap<>();
}
