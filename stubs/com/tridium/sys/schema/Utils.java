// Stand-in for the framework core's type schema (com.tridium.sys.schema.Utils): how a property holds
// values of a class (the codes of Property.getTypeAccess).
package com.tridium.sys.schema;

public final class Utils
{
  private Utils() {}

  /** 0 boolean, 2 int, 3 long, 4 float, 5 double, 6 string, 7 any other value. */
  public static int getTypeAccess(Class<?> cls)
  {
    if (cls == javax.baja.sys.BBoolean.class) return 0;
    if (cls == javax.baja.sys.BInteger.class) return 2;
    if (cls == javax.baja.sys.BLong.class) return 3;
    if (cls == javax.baja.sys.BFloat.class) return 4;
    if (cls == javax.baja.sys.BDouble.class) return 5;
    if (cls == javax.baja.sys.BString.class) return 6;
    return 7;
  }
}
