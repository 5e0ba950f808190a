// Stand-in for the framework's BQL engine (com.tridium.bql.expression.BPath): a dotted path of
// property names ("status" or "value.x") evaluated against an object; a name that is no property is
// a method without arguments, or with the context alone ("status.isOk", "handleOrd", "displayName").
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
      if (o == null) return null;
      Slot s = o instanceof BComplex ? ((BComplex)o).getSlot(n) : null;
      if (s != null && s.isProperty()) { o = ((BComplex)o).get(s.asProperty()); continue; }
      o = call(o, n, cx);
      if (o == null) return null;
    }
    return o;
  }

  /** A name that is no property: the value of the object's public method of the name (or its getter, "getName" or "isName") without arguments or with the context (a Java boolean or String as a simple), or null. */
  private static BObject call(BObject o, String name, Context cx)
  {
    String cap = name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    for (String m : new String[] { name, "get" + cap, "is" + cap })
      try
      {
        Object r = invoke(o, m, cx);
        if (r instanceof javax.baja.naming.SlotPath) return javax.baja.naming.BOrd.make(r.toString());   // a slot path as its ord
        if (r instanceof Type) return ((Type)r).getTypeSpec();   // a type ("type") as its type spec
        return r instanceof Boolean ? javax.baja.sys.BBoolean.make((Boolean)r) : r instanceof String ? javax.baja.sys.BString.make((String)r) : r instanceof BObject ? (BObject)r : null;
      }
      catch (ReflectiveOperationException | RuntimeException e) { /* the next form */ }
    return null;
  }

  /** The object's public method of the name run without arguments, else with the context alone. */
  private static Object invoke(BObject o, String m, Context cx) throws ReflectiveOperationException
  {
    try { return o.getClass().getMethod(m).invoke(o); }
    catch (NoSuchMethodException e) { return o.getClass().getMethod(m, Context.class).invoke(o, cx); }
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
