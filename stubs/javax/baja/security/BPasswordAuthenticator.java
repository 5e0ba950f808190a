// Stand-in for the station's security framework (javax.baja.security): the authenticator of a password
// user: the password and its expiry and reset settings.
package javax.baja.security;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.user.BUserPasswordConfiguration;

public class BPasswordAuthenticator
  extends BPasswordCache
{

  public static final Property passwordConfig = newProperty(0, new BUserPasswordConfiguration(), null);
  public BUserPasswordConfiguration getPasswordConfig() { return (BUserPasswordConfiguration)get(passwordConfig); }


  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordAuthenticator.class);
}
