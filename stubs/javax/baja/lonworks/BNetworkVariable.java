// Stand-in for the LonWorks driver framework's network variable: a device data point whose fields are primitives (javax.baja.lonworks).
package javax.baja.lonworks;

import javax.baja.lonworks.londata.BLonPrimitive;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNetworkVariable extends BComponent
{
  /** Sets the named field to an integer value. */
  public void setLonInt(String field, int value, Context cx)
  {
    BLonPrimitive p = BLonPrimitive.make(value);
    if (get(field) == null) add(field, p, 0, null, cx);
    else set(field, p, cx);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNetworkVariable.class);
}

