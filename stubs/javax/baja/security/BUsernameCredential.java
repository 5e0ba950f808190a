// Stand-in for the framework's security API (javax.baja.security.BUsernameCredential): credentials
// that carry only a user name (the first step of a login; a remembered user).
package javax.baja.security;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUsernameCredential
  extends BStruct
  implements BIUserCredentials
{
  public static final Property username = newProperty(0, "", null);

  public BUsernameCredential() {}
  public BUsernameCredential(String user) { setUsername(user); }

  public String getUsername() { return getString(username); }
  public void setUsername(String v) { setString(username, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUsernameCredential.class);
}
