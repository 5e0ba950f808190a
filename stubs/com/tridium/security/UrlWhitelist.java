// Stand-in for the framework's security module (com.tridium.security.UrlWhitelist): the URLs an
// embedded browser may load: each entry a URL prefix, "*" for any.
package com.tridium.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

public class UrlWhitelist
  implements Predicate<String>
{
  public UrlWhitelist(String... allowed) { this.allowed = new ArrayList<>(Arrays.asList(allowed)); }

  /** Whether the URL starts with an allowed prefix. */
  @Override
  public boolean test(String url)
  {
    for (String a : allowed) if (a.equals("*") || url.startsWith(a)) return true;
    return false;
  }

  private final List<String> allowed;
}
