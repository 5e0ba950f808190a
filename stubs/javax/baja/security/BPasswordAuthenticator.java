// Stand-in for the station's security framework (javax.baja.security): the authenticator of a password
// user: the password and its expiry and reset settings; a user's changed password leaves the old one
// in the user's password history.
package javax.baja.security;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.user.BUserPasswordConfiguration;

public class BPasswordAuthenticator
  extends BPasswordCache
{

  public BPasswordAuthenticator() {}
  /** An authenticator holding the password. */
  public BPasswordAuthenticator(BPassword password) { super(password); }

  public static final Property passwordConfig = newProperty(0, new BUserPasswordConfiguration(), null);
  public BUserPasswordConfiguration getPasswordConfig() { return (BUserPasswordConfiguration)get(passwordConfig); }

  /** A user's new password: the station adds the old one to the user's password history. */
  public void set(Property p, javax.baja.sys.BValue v, javax.baja.sys.Context cx)
  {
    BPassword old = p == password ? getPassword() : null;
    super.set(p, v, cx);
    if (old != null && getParent() instanceof javax.baja.user.BUser && !old.equals(v))
      getPasswordConfig().setPasswordHistory(getPasswordConfig().getPasswordHistory().add(((javax.baja.user.BUser)getParent()).getUsername(), old));
  }



  /** The user's permissions on the authenticator: those on the user it is in. */
  public javax.baja.security.BPermissions getPermissions(javax.baja.sys.Context cx)
  {
    javax.baja.sys.BComponent c = getParentComponent();
    return c == null ? javax.baja.security.BPermissions.all : c.getPermissions(cx);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordAuthenticator.class);
}
