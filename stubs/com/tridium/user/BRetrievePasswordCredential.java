// Stand-in for the station's user framework (com.tridium.user.BRetrievePasswordCredential): the
// credentials of a lost-password request: the user name and the email address the password goes to.
package com.tridium.user;

import javax.baja.security.BIUserCredentials;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BRetrievePasswordCredential
  extends BStruct
  implements BIUserCredentials
{
  public static final Property username = newProperty(0, "", null);
  public static final Property email = newProperty(0, "", null);

  public BRetrievePasswordCredential() {}
  public BRetrievePasswordCredential(String user, String mail) { setString(username, user, null); setString(email, mail, null); }

  public String getUsername() { return getString(username); }
  public String getEmail() { return getString(email); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRetrievePasswordCredential.class);
}
