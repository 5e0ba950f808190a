// Stand-in for the framework's class helpers (com.tridium.util.ClassUtil): the closest common type
// of a set of objects.
package com.tridium.util;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class ClassUtil
{
  private ClassUtil() {}

  /** The closest common super class of the objects as a type; none (or null) gives BObject's. */
  public static Type getCommonSuperType(BObject[] objects)
  {
    if (objects == null || objects.length == 0) return BObject.TYPE;
    Class<?> cls = objects[0].getClass();
    for (BObject o : objects)
      while (!cls.isInstance(o)) cls = cls.getSuperclass();
    return Sys.loadType(cls);
  }
}
