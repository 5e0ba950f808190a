// Stand-in for the framework's BQL engine (com.tridium.bql.expression.BPath): a dotted path of
// property names ("status" or "value.x") evaluated against an object.
package com.tridium.bql.expression;

import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPath extends javax.baja.query.BExpression
{
  public BPath(String path) { this.names = path.split("\\."); }

  public BPath getPath() { return this; }

  /** The value at the path, or null where a name is not found. */
  public BObject evaluate(BObject target, Context cx)
  {
    BObject o = target;
    for (String n : names)
    {
      if (!(o instanceof BComplex)) return null;
      Slot s = ((BComplex)o).getSlot(n);
      if (s == null || !s.isProperty()) return null;
      o = ((BComplex)o).get(s.asProperty());
    }
    return o;
  }

  /** The display name of the last property of the path. */
  public String getDisplayName(BObject base, Context cx)
  {
    BObject o = base;
    for (int i = 0; i < names.length - 1 && o instanceof BComplex; i++) o = ((BComplex)o).get(names[i]);
    if (o instanceof BComplex)
    {
      Slot s = ((BComplex)o).getSlot(names[names.length - 1]);
      if (s != null) return ((BComplex)o).getDisplayName(s, cx);
    }
    return names[names.length - 1];
  }

  public static final Type TYPE = Sys.loadType(BPath.class);
  public Type getType() { return TYPE; }

  private final String[] names;
}
