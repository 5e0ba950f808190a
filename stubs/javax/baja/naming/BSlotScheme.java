// Stand-in for the framework's naming (javax.baja.naming): the "slot" ord scheme; only its id is used here.
package javax.baja.naming;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSlotScheme
  extends BObject
{
  public static final BSlotScheme INSTANCE = new BSlotScheme();

  public String getId() { return "slot"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSlotScheme.class);
}
