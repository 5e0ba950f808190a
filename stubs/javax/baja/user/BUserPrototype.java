// Stand-in for the station's user framework (javax.baja.user): a user prototype, the settings a remote
// user gets when made from it.
package javax.baja.user;

import java.util.Map;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUserPrototype
  extends BComponent
{
  public static final Property enabled = newProperty(0, true, null);
  public static final Property expiration = newProperty(0, BAbsTime.NULL, null);
  public static final Property roles = newProperty(0, "", null);

  /** The prototype's expiration setting. */
  public PrototypeValue getExpiration() { return new PrototypeValue(get(expiration)); }

  /** Sets the user from this prototype, then the given values over it; the prototype's own settings
   *  are copied only when overwrite is set or the user was not made from this prototype. */
  public void updateUserFromPrototype(BUser user, Map<String, BValue> values, boolean overwrite)
  {
    if (overwrite || !getName().equals(user.getPrototypeName()))
    {
      user.setEnabled(getBoolean(enabled));
      user.setExpiration((BAbsTime)get(expiration));
      user.setRoles(getString(roles));
    }
    for (Map.Entry<String, BValue> e : values.entrySet())
    {
      Property p = user.getProperty(e.getKey());
      if (p != null) user.set(p, e.getValue().newCopy());
    }
  }

  public void updateUserFromPrototype(BUser user, Map<String, BValue> values) { updateUserFromPrototype(user, values, false); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserPrototype.class);

  /** A setting of the prototype. */
  public static class PrototypeValue
  {
    PrototypeValue(BValue value) { this.value = value; }
    public BValue getValue() { return value; }
    private final BValue value;
  }
}
