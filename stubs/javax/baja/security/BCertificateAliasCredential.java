// Stand-in for the framework's security API (javax.baja.security): credentials that sign a user in with
// a key pair: the user name and the alias of the client certificate (with its private key) in the key
// store.
package javax.baja.security;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCertificateAliasCredential
  extends BStruct
  implements BIUserCredentials, BIPreconnectCredentials
{
  public static final Property username = newProperty(0, "", null);
  public static final Property certificateAlias = newProperty(0, "", null);

  public String getUsername() { return getString(username); }
  public void setUsername(String v) { setString(username, v, null); }
  public String getCertificateAlias() { return getString(certificateAlias); }
  public void setCertificateAlias(String v) { setString(certificateAlias, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertificateAliasCredential.class);
}
