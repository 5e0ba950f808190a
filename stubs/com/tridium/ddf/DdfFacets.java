// Stand-in for the developer driver framework's facet helpers (com.tridium.ddf.DdfFacets): joins
// facets and reads the manager facets (see IDdfFacetConst) of a property.
package com.tridium.ddf;

import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;

public final class DdfFacets
{
  private DdfFacets() {}

  /** The facets of both; b wins where both have a key. */
  public static BFacets combine(BFacets a, BFacets b)
  {
    return BFacets.make(a == null ? BFacets.NULL : a, b == null ? BFacets.NULL : b);
  }

  public static boolean isMgrInclude(BComplex owner, Property p) { return is(owner, p, "mgrInclude"); }
  public static boolean isMgrReadOnly(BComplex owner, Property p) { return is(owner, p, "mgrReadOnly"); }
  public static boolean isMgrOptionalInTable(BComplex owner, Property p) { return is(owner, p, "mgrOptionalInTable"); }
  public static boolean isMgrNotInDialog(BComplex owner, Property p) { return is(owner, p, "mgrNotInDialog"); }

  private static boolean is(BComplex owner, Property p, String key)
  {
    BFacets f = owner == null ? p.getFacets() : owner.getSlotFacets(p);
    return f != null && f.getb(key, false);
  }
}
