// Stand-in for the station's user framework (javax.baja.user): the user service's folder of user
// prototypes; its default prototype (and an optional alternate default, named by slot) serve users
// that match no other.
package javax.baja.user;

import java.util.ArrayList;
import java.util.List;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUserPrototypes
  extends BComponent
{
  public static final Property defaultPrototype = newProperty(0, new BUserPrototype(), null);
  public BValue getDefaultPrototype() { return get(defaultPrototype); }

  /** The slot name of the prototype to use instead of the default, or "". */
  public static final Property alternateDefaultPrototype = newProperty(0, "", null);
  public String getAlternateDefaultPrototype() { return getString(alternateDefaultPrototype); }
  public void setAlternateDefaultPrototype(String v) { setString(alternateDefaultPrototype, v, null); }

  /** The prototypes: the BUserPrototype (and legacy BUser) children. */
  public BComponent[] getPrototypes()
  {
    List<BComponent> list = new ArrayList<>();
    for (BComponent c : getChildComponents())
      if (c instanceof BUserPrototype || c instanceof BUser) list.add(c);
    return list.toArray(new BComponent[0]);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserPrototypes.class);
}
