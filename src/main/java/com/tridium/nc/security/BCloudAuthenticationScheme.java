package com.tridium.nc.security;

import com.tridium.authn.BAuthenticationSchemeFolder;
import com.tridium.authn.NiagaraLoginConfiguration;

import java.util.HashMap;
import java.util.Map;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BAbstractAuthenticator;
import javax.baja.security.BBlankAuthenticator;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * BCloudAuthenticationScheme is a scheme for authenticating Niagara Cloud Connector users,
 * either via tokens or via user mappings.
 **/
@NiagaraType(agent = @AgentOn(types = { "baja:AuthenticationScheme" } ))
/*
Authenticate Niagara Cloud Connector users via JWT
*/
@NiagaraProperties({
  // Each scheme owns its own trust manager, user mappings and role mappings; the login module
  // reads all three through the scheme instance.
  @NiagaraProperty(name = "trustManager", type = "cloudConnector:CloudTrustManager", defaultValue = "new BCloudTrustManager()"),
  @NiagaraProperty(name = "userMappings", type = "cloudConnector:CloudUserMappings", defaultValue = "new BCloudUserMappings()"),
  @NiagaraProperty(name = "roleMappings", type = "cloudConnector:CloudRoleMappings", defaultValue = "new BCloudRoleMappings()")
})
public final class BCloudAuthenticationScheme
  extends BAuthenticationScheme
{
  ////////////////////////////////////////////////////////////////
  // Property "trustManager"
  ////////////////////////////////////////////////////////////////
  public BCloudTrustManager getTrustManager() { return (BCloudTrustManager)get(trustManager); }

  /**
   * Set the {@code trustManager} property.
   * The trust manager controls which Niagara Cloud applications are allowed to cloud connect to this workstation.
   * @see BCloudAuthenticationScheme#trustManager
   */
  public void setTrustManager(BCloudTrustManager v) { set(trustManager, v, null); }

  /**
   * Slot for the {@code trustManager} property.
   * The trust manager controls which Niagara Cloud applications are allowed to cloud connect to this workstation.
   * @see BCloudAuthenticationScheme#getTrustManager
   * @see BCloudAuthenticationScheme#setTrustManager
   */
  public static final Property trustManager = newProperty(0, new BCloudTrustManager(), null);

  ////////////////////////////////////////////////////////////////
  // Property "userMappings"
  ////////////////////////////////////////////////////////////////
  public BCloudUserMappings getUserMappings() { return (BCloudUserMappings)get(userMappings); }

  /**
   * Set the {@code userMappings} property.
   * User mappings associate a Niagara user account with a particular Niagara Cloud app or cloud connector application.
   * @see BCloudAuthenticationScheme#userMappings
   */
  public void setUserMappings(BCloudUserMappings v) { set(userMappings, v, null); }

  /**
   * Slot for the {@code userMappings} property.
   * User mappings associate a Niagara user account with a particular Niagara Cloud app or cloud connector application.
   * @see BCloudAuthenticationScheme#getUserMappings
   * @see BCloudAuthenticationScheme#setUserMappings
   */
  public static final Property userMappings = newProperty(0, new BCloudUserMappings(), null);

  ////////////////////////////////////////////////////////////////
  // Property "roleMappings"
  ////////////////////////////////////////////////////////////////
  public BCloudRoleMappings getRoleMappings() { return (BCloudRoleMappings)get(roleMappings); }

  /**
   * Set the {@code roleMappings} property.
   * Role mappings associate Niagara roles with cloud connector roles.
   * @see BCloudAuthenticationScheme#roleMappings
   */
  public void setRoleMappings(BCloudRoleMappings v) { set(roleMappings, v, null); }

  /**
   * Slot for the {@code roleMappings} property.
   * Role mappings associate Niagara roles with cloud connector roles.
   * @see BCloudAuthenticationScheme#getRoleMappings
   * @see BCloudAuthenticationScheme#setRoleMappings
   */
  public static final Property roleMappings = newProperty(0, new BCloudRoleMappings(), null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudAuthenticationScheme.class);

  // The scheme may only live in the authentication scheme folder.
  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BAuthenticationSchemeFolder;
  }

  // This name identifies the scheme; the login module also builds cached user names with the same
  // "ncloud" prefix.
  @Override
  public String getSchemeName()
  {
    return SCHEME_NAME;
  }

  // The configuration is built once and reused; the scheme instance is passed in the options so
  // each CloudLoginModule can reach its mappings.
  @Override
  public Configuration getLoginConfiguration()
  {
    if (configuration == null)
    {
      Map<String, Object> options = new HashMap<>();
      options.put("scheme", this);
      // REQUIRED makes this module's login result decide the outcome of the JAAS login.
      configuration = new NiagaraLoginConfiguration(CloudLoginModule.class.getName(),
                                                    AppConfigurationEntry
                                                      .LoginModuleControlFlag
                                                      .REQUIRED,
                                                    options);
    }
    return configuration;
  }

  // Cloud users carry no local password, so a blank authenticator is the default.
  @Override
  public BAbstractAuthenticator getDefaultAuthenticator()
  {
    return new BBlankAuthenticator();
  }

  private static final String SCHEME_NAME = "ncloud";

  // Lazily created on first call to getLoginConfiguration and then reused.
  private NiagaraLoginConfiguration configuration;
}
