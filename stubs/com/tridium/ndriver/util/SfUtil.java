// Stand-in for the developer driver toolkit's slot-facet helper (com.tridium.ndriver.util): incl("a.b")
// makes facets from the dot-separated keys given, each set true.
package com.tridium.ndriver.util;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;

public final class SfUtil
{
  private SfUtil() {}

  public static BFacets incl(String keys)
  {
    BFacets f = BFacets.NULL;
    for (String k : keys.split("\\."))
      if (!k.isEmpty()) f = BFacets.make(f, k, BBoolean.TRUE);
    return f;
  }
}
