// Stand-in for the station's user framework (javax.baja.user): a setting that a user prototype
// holds for the users made from it (a component of the prototype).
package javax.baja.user;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUserPrototypeProperty
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserPrototypeProperty.class);
}
