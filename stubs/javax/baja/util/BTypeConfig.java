// Stand-in for the framework's typed configuration holder (javax.baja.util.BTypeConfig): a struct that
// names a type by its type spec and makes an instance of it; an IConfigurable instance lists and
// takes the configuration values it offers.
package javax.baja.util;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BTypeConfig
  extends BStruct
{
  public static final Property typeSpec = newProperty(0, BTypeSpec.NULL, null);
  public BTypeSpec getTypeSpec() { return (BTypeSpec)get(typeSpec); }
  public void setTypeSpec(BTypeSpec v) { set(typeSpec, v, null); }

  /** A new instance of the type the spec names; a configurable one takes the values this struct holds
   *  under the names it lists. */
  public BObject make()
  {
    BObject obj = getTypeSpec().getInstance();
    if (obj instanceof IConfigurable)
    {
      IConfigurable c = (IConfigurable)obj;
      for (String name : c.listConfig())
      {
        BValue v = get(name);
        if (v != null) c.setConfig(name, v.newCopy());
      }
    }
    return obj;
  }

  /** The type the spec must name: any in the stand-in. */
  public TypeInfo getTargetType() { return null; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTypeConfig.class);

  /** An object whose configuration values are edited by name through a type config. */
  public interface IConfigurable
  {
    String[] listConfig();
    BValue getConfig(String name);
    BFacets getConfigFacets(String name);
    void setConfig(String name, BValue val);
  }
}
