/*
 * Shows the value in its encoded form. On save it decodes the trimmed text and then checks it
 * against the context's min and max facets, throwing when it falls outside them.
 */
package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRelTimeFE edits a BRelTime as its text ("5000" millis, or "5s", "2min",
 * "1h"); the "min" and "max" facets bound it.
 */
public class BRelTimeFE
  extends BTextFieldFE
{
  @Override
  protected String toText(BObject value, Context cx) { return ((BRelTime)value).encodeToString(); }

  @Override
  protected BObject fromText(String s, Context cx)
    throws Exception
  {
    BRelTime v = (BRelTime)BRelTime.DEFAULT.decodeFromString(s);
    // A null context, or a facet that is not a BRelTime, leaves that side unbounded.
    BObject min = cx == null ? null : cx.getFacet(BFacets.MIN);
    BObject max = cx == null ? null : cx.getFacet(BFacets.MAX);
    // Both bounds are inclusive: with a min of 1000 ms, 1000 passes and 999 throws.
    if (min instanceof BRelTime && v.getMillis() < ((BRelTime)min).getMillis())
      throw new IllegalArgumentException(v + " < min " + min);
    if (max instanceof BRelTime && v.getMillis() > ((BRelTime)max).getMillis())
      throw new IllegalArgumentException(v + " > max " + max);
    return v;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRelTimeFE.class);
}
