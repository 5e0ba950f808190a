// Stand-in for the framework's security (javax.baja.security.BClientCredentials): the credentials a
// client (such as a fox connection to another station) signs in with, kept in its clientCredentials.
package javax.baja.security;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BClientCredentials
  extends BStruct
{
  public static final Property clientCredentials = newProperty(0, new BUsernameAndPassword(), null);

  /** The credentials kept (a user name and password). */
  public BIUserCredentials getCredentials() { return (BIUserCredentials)get(clientCredentials); }

  /** The credentials kept, as a value. */
  public javax.baja.sys.BValue getClientCredentials() { return get(clientCredentials); }

  /** Keeps the credentials (with their password) loaded while a client reads them; always loaded here. */
  public void lease() {}

  public void setCredentials(BIUserCredentials credentials)
  {
    BUsernameAndPassword c = credentials instanceof BUsernameAndPassword ? (BUsernameAndPassword)((BUsernameAndPassword)credentials).newCopy()
      : new BUsernameAndPassword(credentials == null ? "" : credentials.getUsername(), BPassword.DEFAULT);
    set(clientCredentials, c, null);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BClientCredentials.class);
}
