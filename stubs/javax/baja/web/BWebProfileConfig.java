// Stand-in for the web module (javax.baja.web.BWebProfileConfig): a user's mix-in naming the type of
// the web profile the user gets.
package javax.baja.web;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public class BWebProfileConfig extends BComponent
{
  public static final Property typeSpec = newProperty(0, BTypeSpec.NULL, null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebProfileConfig.class);

  public BTypeSpec getTypeSpec() { return (BTypeSpec)get(typeSpec); }
  public void setTypeSpec(BTypeSpec v) { set(typeSpec, v, null); }

  /**
   * Brings the modules the profile needs (its type's and its themes') into the station's module
   * dependencies; the stand-in station runs every module, so there is nothing to add.
   */
  public void updateModuleDependencies(boolean save) {}

  /** The profile the config names: an instance of its type (the type's singleton where it has one); null for none. */
  public javax.baja.sys.BObject make()
  {
    if (getTypeSpec().isNull()) return null;
    Class<?> c = getTypeSpec().getResolvedType().getTypeClass();
    try { return (javax.baja.sys.BObject)c.getField("INSTANCE").get(null); }
    catch (ReflectiveOperationException e) { return getTypeSpec().getResolvedType().getInstance(); }
  }
}
