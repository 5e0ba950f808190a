/*
 * Holds a system passphrase change as a struct of four properties: the username and passphrase
 * that authenticate the request, the system passphrase now in effect and the one to set.
 * PlatformSecurityConfigManager.setSystemPassphrase takes an instance, and each property has a
 * typed getter and setter next to its Property slot.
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
 * Encapsulates a request to change the configured system
 * passphrase of the platform.
 */
@NiagaraType
@NiagaraProperties(
  {
    // The annotation list and the Property fields below declare the same four slots, so a name,
    // type or default changed in one must be changed in the other.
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
      name          = "currentSystemPassphrase",
      type          = "BPassword",
      defaultValue  = "BPassword.DEFAULT"
    ),
    @NiagaraProperty(
      name          = "newPassphrase",
      type          = "BPassword",
      defaultValue  = "BPassword.DEFAULT"
    )
  }
)
public class BSystemPassphraseChangeRequest
  extends BStruct
{

  public String getAuthenticationUsername() { return getString(authenticationUsername); }
  public void setAuthenticationUsername(String v) { setString(authenticationUsername, v, null); }
  // Declared with flags 0 and null facets, like every slot here; an unset username reads as the
  // empty string.
  public static final Property authenticationUsername = newProperty(0, "", null);

  public BPassword getAuthenticationPassphrase() { return (BPassword)get(authenticationPassphrase); }
  public void setAuthenticationPassphrase(BPassword v) { set(authenticationPassphrase, v, null); }
  public static final Property authenticationPassphrase = newProperty(0, BPassword.DEFAULT, null);

  // Three of the four slots are passwords defaulting to BPassword.DEFAULT; the getter's cast holds
  // because the setter only accepts a BPassword.
  public BPassword getCurrentSystemPassphrase() { return (BPassword)get(currentSystemPassphrase); }
  public void setCurrentSystemPassphrase(BPassword v) { set(currentSystemPassphrase, v, null); }
  public static final Property currentSystemPassphrase = newProperty(0, BPassword.DEFAULT, null);

  public BPassword getNewPassphrase() { return (BPassword)get(newPassphrase); }
  public void setNewPassphrase(BPassword v) { set(newPassphrase, v, null); }
  public static final Property newPassphrase = newProperty(0, BPassword.DEFAULT, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemPassphraseChangeRequest.class);

}
