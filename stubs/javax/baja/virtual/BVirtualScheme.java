// Stand-in for the framework's virtual components (javax.baja.virtual): the "virtual" ord scheme; only its id is used here.
package javax.baja.virtual;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BVirtualScheme
  extends BObject
{
  public static final BVirtualScheme INSTANCE = new BVirtualScheme();

  public String getId() { return "virtual"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVirtualScheme.class);
}
