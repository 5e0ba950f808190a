// Stand-in for the developer driver toolkit's slot-facet helper (com.tridium.ndriver.util): incl("a.b")
// makes facets from the dot-separated keys given, each set true ("ed": shown editable in the
// managers, "un": unseen in them, "ro": read-only there).
package com.tridium.ndriver.util;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;

public final class SfUtil
{
  private SfUtil() {}

  public static final String MGR_EDIT = "ed";
  public static final String MGR_UNSEEN = "un";
  public static final String MGR_EDIT_READONLY = "ed.ro";

  public static BFacets incl() { return BFacets.NULL; }

  public static BFacets incl(String keys)
  {
    BFacets f = BFacets.NULL;
    for (String k : keys.split("\\."))
      if (!k.isEmpty()) f = BFacets.make(f, k, BBoolean.TRUE);
    return f;
  }
}
