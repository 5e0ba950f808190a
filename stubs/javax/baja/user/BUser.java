// Stand-in for the station's user framework (javax.baja.user): a station user, a child of the user
// service; its name is its slot name, its credentials sit in its authenticator.
package javax.baja.user;

import java.security.Principal;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.security.BAbstractAuthenticator;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.authn.BAuthenticationService;

public class BUser
  extends BComponent
  implements Principal
{
  public static final Property authenticationSchemeName = newProperty(0, "DigestScheme", null);
  public String getAuthenticationSchemeName() { return getString(authenticationSchemeName); }

  public static final Property authenticator = newProperty(0, new BPasswordAuthenticator(), null);
  public BAbstractAuthenticator getAuthenticator() { return (BAbstractAuthenticator)get(authenticator); }

  /** True for a user synchronized from another station. */
  public static final Property networkUser = newProperty(0, false, null);
  public boolean getNetworkUser() { return getBoolean(networkUser); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUser.class);

  /** The permissions this user has on the component (the stand-in grants what the component grants). */
  public javax.baja.security.BPermissions getPermissionsFor(BComponent component) { return component.getPermissions(null); }

  /** The user's name: its slot name. */
  public String getUsername() { return getName(); }

  /** The authentication service's scheme of this user's scheme name, or null. */
  public BAuthenticationScheme getAuthenticationScheme()
  {
    BAuthenticationService service = (BAuthenticationService)Sys.findService(BAuthenticationService.TYPE);
    return service == null ? null : service.getScheme(getAuthenticationSchemeName());
  }
}
