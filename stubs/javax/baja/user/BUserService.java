// Stand-in for the station's user framework (javax.baja.user): the user service; its BUser children are
// the station's users.
package javax.baja.user;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUserService
  extends BAbstractService
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserService.class);

  /** The station's user service, or null. */
  public static BUserService getService() { return (BUserService)Sys.findService(TYPE).orElse(null); }

  /** Whether the user may log in: the stand-in lets every user in. */
  public boolean canLogin(BUser user) { return user != null; }

  /** The prototypes that new remote users are made from. */
  public static final Property userPrototypes = newProperty(0, new BUserPrototypes(), null);
  public BUserPrototypes getUserPrototypes() { return (BUserPrototypes)get(userPrototypes); }

  /** The user of that name, or null. */
  public BUser getUser(String name)
  {
    for (BUser u : getChildren(BUser.class)) if (u.getName().equals(name)) return u;
    return null;
  }

  /** The service's users. */
  public BUser[] getUsers() { return getChildren(BUser.class); }

  /** The user named admin, or null. */
  public BUser getAdmin() { return getUser("admin"); }

  /** The scheme the named user logs in with, or null for an unknown user. */
  public BAuthenticationScheme getAuthenticationSchemeForUser(String name)
  {
    BUser user = getUser(name);
    return user == null ? null : user.getAuthenticationScheme();
  }
}
