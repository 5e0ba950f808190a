/*
 * Edits a BInteger as decimal text and on save refuses any value below the context's min facet or
 * above its max facet.
 */
package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIntegerFE edits a BInteger; the "min" and "max" facets bound it.
 */
public class BIntegerFE
  extends BTextFieldFE
{
  @Override
  protected String toText(BObject value, Context cx) { return String.valueOf(((BInteger)value).getInt()); }

  @Override
  protected BObject fromText(String s, Context cx)
  {
    // Only plain decimal ints parse; "1.5" or a number past the int range throws
    // NumberFormatException.
    int v = Integer.parseInt(s);
    BObject min = cx == null ? null : cx.getFacet(BFacets.MIN);
    BObject max = cx == null ? null : cx.getFacet(BFacets.MAX);
    // Bounds are inclusive and apply only when present as BIntegers; with max 10, "10" saves and
    // "11" throws.
    if (min instanceof BInteger && v < ((BInteger)min).getInt())
      throw new IllegalArgumentException(v + " < min " + min);
    if (max instanceof BInteger && v > ((BInteger)max).getInt())
      throw new IllegalArgumentException(v + " > max " + max);
    return BInteger.make(v);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIntegerFE.class);
}
