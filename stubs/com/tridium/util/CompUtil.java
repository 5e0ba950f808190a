// Stand-in for the framework's component helpers (com.tridium.util): walks a component tree.
package com.tridium.util;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComponent;

public final class CompUtil
{
  private CompUtil() {}

  /** Every descendant component of the root (not the root) that is of the class, depth first. */
  @SuppressWarnings("unchecked")
  public static <T> T[] getDescendants(BComponent root, Class<T> cls)
  {
    List<T> list = new ArrayList<>();
    collect(root, cls, list);
    return list.toArray((T[])java.lang.reflect.Array.newInstance(cls, list.size()));
  }

  /** Set the property of the name, or add it with the flags and facets. */
  public static void setOrAdd(javax.baja.sys.BComplex c, String name, javax.baja.sys.BValue value, int flags, javax.baja.sys.BFacets facets, javax.baja.sys.Context cx)
  {
    if (c.getProperty(name) == null) c.add(name, value, flags, facets, cx);
    else c.set(name, value, cx);
  }

  /** Sets the property of the name to the value, adding it as a dynamic property when there is none. */
  public static void setOrAdd(javax.baja.sys.BComplex c, String name, javax.baja.sys.BValue value, javax.baja.sys.Context cx)
  {
    setOrAdd(c, name, value, 0, null, cx);
  }

  private static <T> void collect(BComponent c, Class<T> cls, List<T> list)
  {
    for (BComponent kid : c.getChildComponents())
    {
      if (cls.isInstance(kid)) list.add(cls.cast(kid));
      collect(kid, cls, list);
    }
  }
}
