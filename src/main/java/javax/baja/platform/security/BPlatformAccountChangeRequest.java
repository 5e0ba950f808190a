/*
 * Holds a platform account change as a struct of five properties: the username and passphrase that
 * authenticate the request, and the new username, password and comment to apply.
 * PlatformSecurityConfigManager.replacePlatformAccount takes an instance of it, and each property
 * has a typed getter and setter declared beside its Property slot.
 */
package javax.baja.platform.security;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Encapsulates a request to change the platform account of a platform.
 */
@NiagaraType
@NiagaraProperties(
  {
    // Each annotated property matches the Property field of the same name below in type and
    // default, so a change to one must be carried to the other for the accessors to stay in step.
    @NiagaraProperty(
      name          = "authenticationUsername",
      type          = "String",
      defaultValue  = ""
    ),
    @NiagaraProperty(
      name          = "authenticationPassphrase",
      type          = "BPassword",
      defaultValue  = "BPassword.DEFAULT"
    ),
    @NiagaraProperty(
      name          = "newUsername",
      type          = "String",
      defaultValue  = ""
    ),
    @NiagaraProperty(
      name          = "newUserPassword",
      type          = "BPassword",
      defaultValue  = "BPassword.DEFAULT"
    ),
    @NiagaraProperty(
      name          = "newComment",
      type          = "String",
      defaultValue  = ""
    )
  }
)
public class BPlatformAccountChangeRequest
  extends BStruct
{

  public String getAuthenticationUsername() { return getString(authenticationUsername); }
  public void setAuthenticationUsername(String v) { setString(authenticationUsername, v, null); }
  // Created with flags 0 and no facets; an unset username reads as the empty string.
  public static final Property authenticationUsername = newProperty(0, "", null);

  // The cast holds because the slot defaults to BPassword.DEFAULT and the setter only accepts a
  // BPassword.
  public BPassword getAuthenticationPassphrase() { return (BPassword)get(authenticationPassphrase); }
  public void setAuthenticationPassphrase(BPassword v) { set(authenticationPassphrase, v, null); }
  public static final Property authenticationPassphrase = newProperty(0, BPassword.DEFAULT, null);

  public String getNewUsername() { return getString(newUsername); }
  public void setNewUsername(String v) { setString(newUsername, v, null); }
  public static final Property newUsername = newProperty(0, "", null);

  // Like the authentication passphrase, the new password is kept as a BPassword rather than a
  // String.
  public BPassword getNewUserPassword() { return (BPassword)get(newUserPassword); }
  public void setNewUserPassword(BPassword v) { set(newUserPassword, v, null); }
  public static final Property newUserPassword = newProperty(0, BPassword.DEFAULT, null);

  public String getNewComment() { return getString(newComment); }
  public void setNewComment(String v) { setString(newComment, v, null); }
  public static final Property newComment = newProperty(0, "", null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPlatformAccountChangeRequest.class);

}
