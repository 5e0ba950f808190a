package com.tridium.ldap.v2;

import com.tridium.ldap.BConfigurableLdapConfig;
import com.tridium.util.ArrayUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BICredentials;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.naming.directory.DirContext;

/**
 * Base Ldap v2 configuration properties, common to all Ldap v2-derived components.
 *
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "connectionUser",
    type = "String",
    defaultValue = ""
  ),
  @NiagaraProperty(
    name = "connectionPwd",
    type = "BPassword",
    defaultValue = "BPassword.make(\"\")"
  )
})
public class BLdapV2Config extends BConfigurableLdapConfig
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Property "connectionUser"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code connectionUser} property.
   * @see #getConnectionUser
   * @see #setConnectionUser
   */
  public static final Property connectionUser = newProperty(0, "", null);
  
  /**
   * Get the {@code connectionUser} property.
   * @see #connectionUser
   */
  public String getConnectionUser() { return getString(connectionUser); }
  
  /**
   * Set the {@code connectionUser} property.
   * @see #connectionUser
   */
  public void setConnectionUser(String v) { setString(connectionUser, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "connectionPwd"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code connectionPwd} property.
   * @see #getConnectionPwd
   * @see #setConnectionPwd
   */
  public static final Property connectionPwd = newProperty(0, BPassword.make(""), null);
  
  /**
   * Get the {@code connectionPwd} property.
   * @see #connectionPwd
   */
  public BPassword getConnectionPwd() { return (BPassword)get(connectionPwd); }
  
  /**
   * Set the {@code connectionPwd} property.
   * @see #connectionPwd
   */
  public void setConnectionPwd(BPassword v) { set(connectionPwd, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  /**
   * This type.
   */
  public static final Type TYPE = Sys.loadType(BLdapV2Config.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  protected void rebind(DirContext dir, BICredentials credentials, String principal) throws Exception
  {
    // Only username and password credentials can be turned into a simple bind; any other
    // credential type fails authentication here rather than binding with incomplete data.
    if (!(credentials instanceof BUsernameAndPassword))
    {
      throw new AuthenticationException("Invalid Credential Type");
    }

    logger.fine(lex.getText("ldap.login.rebind", new Object[] { principal }));

    BUsernameAndPassword creds = (BUsernameAndPassword)credentials;

    // The principal and credentials are swapped on the existing context, so later operations on
    // this context run as the authenticating user.
    dir.addToEnvironment("java.naming.security.principal", principal);
    // The password value is read inside a privileged block because reading it may be permission
    // checked.
    dir.addToEnvironment("java.naming.security.credentials",
      AccessController.doPrivileged((PrivilegedAction<String>)creds.getPassword()::getValue));
  }

  @Override
  protected String getConnectionUser(String username)
  {
    String user = getConnectionUser();

    // An empty configured connection user yields null, and the username passed in is always
    // ignored, so every bind uses the fixed service account.
    if (user.isEmpty())
    {
      return null;
    }

    return this.getConnectionUser();
  }

  @Override
  protected String getConnectionPwd(String password)
  {
    // The stored connection password is returned whatever password is passed in, read under
    // privilege like the one in rebind.
    return AccessController.doPrivileged((PrivilegedAction<String>)getConnectionPwd()::getValue);
  }

  @Override
  public String[] listConfig()
  {
    // Exposes both connection properties in addition to the inherited configuration names.
    return (String[])ArrayUtil.add(super.listConfig(), new String[] { "connectionUser", "connectionPwd" });
  }
}
