// Stand-in for the BACnet driver's helpers for components (com.tridium.bacnet).
package com.tridium.bacnet;

import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

public final class BacUtil
{
  private BacUtil() {}

  /** Sets the named property, or adds it (with the flags and facets) when the component has none. */
  public static void setOrAdd(BComplex c, String name, BValue v, int flags, BFacets facets, Context cx)
  {
    com.tridium.util.CompUtil.setOrAdd(c, name, v, flags, facets, cx);
  }
}

