// Stand-in for the framework's converter (javax.baja.util.BConverter): the base of the values that
// convert a binding's source value to its target's (nothing is converted here).
package javax.baja.util;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BConverter extends BStruct
{
  public static final Type TYPE = Sys.loadType(BConverter.class);
  public Type getType() { return TYPE; }

  /** The source value converted for the target (the base converts nothing: the target as it is). */
  public javax.baja.sys.BObject convert(javax.baja.sys.BObject from, javax.baja.sys.BObject to, javax.baja.sys.Context cx) { return to; }
}
