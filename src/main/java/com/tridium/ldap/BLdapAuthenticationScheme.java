package com.tridium.ldap;

import com.tridium.authn.NiagaraLoginConfiguration;

import java.util.HashMap;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BAbstractAuthenticator;
import javax.baja.security.BPasswordCache;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 *  Authentication scheme that authenticates users against an LDAP server.
 */
@NiagaraType(agent = @AgentOn(types= "baja:AuthenticationScheme"))
@NiagaraProperty(
  name = "config",
  type = "BLdapTypeConfig",
  defaultValue = "new BLdapTypeConfig()"
)
public class BLdapAuthenticationScheme
  extends BAuthenticationScheme
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  
////////////////////////////////////////////////////////////////
// Property "config"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code config} property.
   * @see #getConfig
   * @see #setConfig
   */
  public static final Property config = newProperty(0, new BLdapTypeConfig(), null);
  
  /**
   * Get the {@code config} property.
   * @see #config
   */
  public BLdapTypeConfig getConfig() { return (BLdapTypeConfig)get(config); }
  
  /**
   * Set the {@code config} property.
   * @see #config
   */
  public void setConfig(BLdapTypeConfig v) { set(config, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  /**
   * Sys.loadType registers the class with the type system; the config slot above must stay in step
   * with the annotation.
   */
  public static final Type TYPE = Sys.loadType(BLdapAuthenticationScheme.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private Configuration configuration;

  /**
   * Returned as the scheme name; changing it changes how this scheme is identified to clients.
   */
  public static final String SCHEME_NAME = "n4LDAP";

////////////////////////////////////////////////////////////////
// BAuthenticationScheme Overrides
////////////////////////////////////////////////////////////////

  public String getSchemeName()
  {
    return SCHEME_NAME;
  }
  
  /**
   * Provides the JAAS Login Module Configuration for this scheme.
   * The configuration is created on the first call and reused afterwards.
   *
   * @see javax.security.auth.login.Configuration
   */
  public Configuration getLoginConfiguration()
  {
    // The options map is rebuilt on every call, but it is used only when the configuration is
    // first created.
    HashMap<String, BLdapTypeConfig> options = new HashMap<>();
    options.put("config", getConfig());
    
    // Created once and cached, so a config set later is not seen by the cached configuration
    // unless it is the same object.
    if (configuration == null)
      configuration = new  NiagaraLoginConfiguration(LdapLoginModule.class.getName(),AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);

    // The cached configuration names LdapLoginModule as REQUIRED, so login fails whenever that
    // module fails.
    return configuration;
  }
  
  /**
   * True lets users who exist only on the LDAP server log in without a local user record.
   */
  public boolean supportsRemoteUsers()
  {
    return true;
  }
  
  public final BAbstractAuthenticator getDefaultAuthenticator()
  {
    // A fresh BPasswordCache is returned on each call; the method is final so subclasses keep this
    // authenticator.
    return new BPasswordCache();
  }
}
