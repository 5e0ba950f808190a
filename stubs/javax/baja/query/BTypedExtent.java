// Stand-in for the framework's query model (javax.baja.query.BTypedExtent): an extent of the
// objects of some types.
package javax.baja.query;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BTypedExtent extends BExtent
{
  public abstract Type[] listTypes();

  public static final Type TYPE = Sys.loadType(BTypedExtent.class);
  public Type getType() { return TYPE; }
}
