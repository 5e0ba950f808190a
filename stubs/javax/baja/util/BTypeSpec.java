// Stand-in for the framework's type spec (javax.baja.util): a "module:TypeName" name of a type, as a
// simple value; resolved through Sys.getType.
package javax.baja.util;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BTypeSpec extends BSimple
{
  public static final BTypeSpec NULL = new BTypeSpec("");
  public static final BTypeSpec DEFAULT = NULL;

  public static BTypeSpec make(String spec) { return spec == null || spec.isEmpty() ? NULL : new BTypeSpec(spec); }
  public static BTypeSpec make(String module, String typeName) { return new BTypeSpec(module + ":" + typeName); }
  public static BTypeSpec make(Type type) { return type.getTypeSpec(); }

  private BTypeSpec(String spec) { this.spec = spec; }

  public boolean isNull() { return spec.isEmpty(); }
  public String getModuleName() { int i = spec.indexOf(':'); return i < 0 ? "" : spec.substring(0, i); }
  public String getTypeName() { return spec.substring(spec.indexOf(':') + 1); }
  /** The "module:Type" text of the spec. */
  public String getTypeSpecString() { return spec; }

  public Type getResolvedType() { return Sys.getType(spec); }
  public BObject getInstance() { return getResolvedType().getInstance(); }

  /** The registry's record of the type, or null when no such type is loaded. */
  public javax.baja.registry.TypeInfo getTypeInfo()
  {
    try { return getResolvedType().getTypeInfo(); }
    catch (javax.baja.sys.TypeNotFoundException e) { return null; }
  }

  public String encodeToString() throws java.io.IOException { return spec; }
  public BObject decodeFromString(String s) { return make(s); }

  public String toString() { return spec; }
  public boolean equals(Object o) { return o instanceof BTypeSpec && ((BTypeSpec)o).spec.equals(spec); }
  public int hashCode() { return spec.hashCode(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTypeSpec.class);

  private final String spec;
}
