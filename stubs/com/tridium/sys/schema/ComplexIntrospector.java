// Stand-in for the framework core's type schema (com.tridium.sys.schema): what makes the type of a
// complex class. A class may name its own introspector in a "private static final Class<?>
// INTROSPECTOR" field (its subclasses inherit it); the type factory makes that introspector and asks
// it for the type, else a plain ComplexType is made.
package com.tridium.sys.schema;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicInteger;

import javax.baja.sys.BComplex;
import javax.baja.sys.Type;

public class ComplexIntrospector
{
  protected ComplexIntrospector(int id, Class<? extends BComplex> cls)
  {
    this.id = id;
    this.cls = cls;
  }

  public int getId() { return id; }
  public Class<?> getTypeClass() { return cls; }

  /** The type this introspector describes. */
  protected Type makeType() { return new ComplexType(this); }

  /** The type of a complex class: made by the introspector the class (or its nearest superclass) names. */
  @SuppressWarnings("unchecked")
  public static Type make(Class<?> cls)
  {
    for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass())
    {
      Field f;
      try { f = c.getDeclaredField("INTROSPECTOR"); }
      catch (NoSuchFieldException e) { continue; }
      if (!Modifier.isStatic(f.getModifiers()) || f.getType() != Class.class) continue;
      try
      {
        f.setAccessible(true);
        Class<?> ic = (Class<?>)f.get(null);
        java.lang.reflect.Constructor<?> k = ic.getDeclaredConstructor(int.class, Class.class);
        k.setAccessible(true);
        return ((ComplexIntrospector)k.newInstance(IDS.incrementAndGet(), cls)).makeType();
      }
      catch (ReflectiveOperationException e)
      {
        throw new javax.baja.sys.BajaRuntimeException("cannot introspect " + cls.getName() + ": " + e, e);
      }
    }
    return new ComplexIntrospector(IDS.incrementAndGet(), (Class<? extends BComplex>)cls).makeType();
  }

  private static final AtomicInteger IDS = new AtomicInteger();
  private final int id;
  private final Class<?> cls;
}
