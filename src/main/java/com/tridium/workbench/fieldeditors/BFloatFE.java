/*
 * Turns typed text into a BDouble, throwing IllegalArgumentException for values outside the
 * context's min and max facets.
 */
package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFloatFE edits a floating point number (a BDouble); the "min" and "max" facets bound it.
 */
public class BFloatFE
  extends BTextFieldFE
{
  @Override
  protected BObject fromText(String s, Context cx)
  {
    // Text that is not a number throws NumberFormatException here.
    double v = Double.parseDouble(s);
    // A bound is checked only when a context has it as a BDouble; with min 0.0, "-1.5" is refused
    // and "0" passes.
    BObject min = cx == null ? null : cx.getFacet(BFacets.MIN);
    BObject max = cx == null ? null : cx.getFacet(BFacets.MAX);
    if (min instanceof BDouble && v < ((BDouble)min).getDouble())
      throw new IllegalArgumentException(v + " < min " + min);
    if (max instanceof BDouble && v > ((BDouble)max).getDouble())
      throw new IllegalArgumentException(v + " > max " + max);
    return BDouble.make(v);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFloatFE.class);
}
