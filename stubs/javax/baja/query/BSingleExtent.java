// Stand-in for the framework's query model (javax.baja.query.BSingleExtent): the extent of the
// objects of one type (its base extent, by type spec).
package javax.baja.query;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public class BSingleExtent extends BTypedExtent
{
  public static final Property baseExtent = newProperty(0, BTypeSpec.DEFAULT, null);
  public BTypeSpec getBaseExtent() { return (BTypeSpec)get(baseExtent); }
  public void setBaseExtent(BTypeSpec v) { set(baseExtent, v, null); }

  public BSingleExtent() {}
  public BSingleExtent(BTypeSpec baseExtent) { setBaseExtent(baseExtent); }

  /** The extent of the type (a Type, or a type object of a module that is one). */
  public static BSingleExtent make(Object type) { return new BSingleExtent(((Type)type).getTypeSpec()); }

  public Type[] listTypes() { return new Type[] { getBaseExtent().getResolvedType() }; }

  public static final Type TYPE = Sys.loadType(BSingleExtent.class);
  public Type getType() { return TYPE; }
}
