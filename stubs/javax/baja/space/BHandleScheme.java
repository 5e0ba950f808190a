// Stand-in for the framework's spaces (javax.baja.space): the "h" ord scheme; only its id is used here.
package javax.baja.space;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHandleScheme
  extends BObject
{
  public static final BHandleScheme INSTANCE = new BHandleScheme();

  public String getId() { return "h"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHandleScheme.class);
}
