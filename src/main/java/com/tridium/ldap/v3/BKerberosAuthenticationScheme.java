/*
 * Server-side Kerberos single sign-on scheme that holds a BKerberosConfig and hands it to the
 * authentication framework. Logins run through a JAAS configuration that names KerberosLoginModule
 * as required and passes the scheme's config to that module under the option key "config". Web
 * logins are redirected to a dedicated Kerberos login path, a blank authenticator is the default,
 * and help text comes from a template.
 */
package com.tridium.ldap.v3;

import com.tridium.authn.NiagaraLoginConfiguration;
import com.tridium.web.Template;

import java.io.IOException;
import java.util.HashMap;
import java.util.Optional;

import javax.baja.agent.AgentList;
import javax.baja.authn.BSSOAuthenticationScheme;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BAbstractAuthenticator;
import javax.baja.security.BBlankAuthenticator;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * This class is the server authentication scheme for Kerberos authentication.
 *
 */
@NiagaraType(
  agent = @AgentOn(types = "baja:AuthenticationScheme")
)
@NiagaraProperty(
  name = "config",
  type = "BKerberosConfig",
  defaultValue = "new BKerberosConfig()"
)
public class BKerberosAuthenticationScheme
  extends BSSOAuthenticationScheme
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
  public static final Property config = newProperty(0, new BKerberosConfig(), null);
  
  /**
   * Get the {@code config} property.
   * @see #config
   */
  public BKerberosConfig getConfig() { return (BKerberosConfig)get(config); }
  
  /**
   * Set the {@code config} property.
   * @see #config
   */
  public void setConfig(BKerberosConfig v) { set(config, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  /**
   * This type.
   */
  public static final Type TYPE = Sys.loadType(BKerberosAuthenticationScheme.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public AgentList getAgents(Context cx)
  {
    AgentList list = super.getAgents(cx);
    // Each toTop call moves that agent to the front, so the property sheet ends up first and the
    // multi-sheet view second.
    list.toTop("webEditors:MultiSheet");
    list.toTop("workbench:PropertySheet");

    return list;
  }

  @Override
  public String getSchemeName()
  {
    return SCHEME_NAME;
  }

  /**
   * The options map is rebuilt on each call but only used on the first. After that, the cached
   * configuration is returned unchanged, still holding the config object that was read when it was
   * built.
   */
  @Override
  public Configuration getLoginConfiguration()
  {
    HashMap<String, BKerberosConfig> options = new HashMap<String, BKerberosConfig>();
    options.put("config", getConfig());

    if (configuration == null)
    {
      configuration = new NiagaraLoginConfiguration(KerberosLoginModule.class.getName(), 
                                                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, 
                                                    options);
    }
    return configuration;
  }

  @Override
  public boolean supportsRemoteUsers()
  {
    return true;
  }

  /**
   * A new blank authenticator is returned on each call.
   */
  @Override
  public BAbstractAuthenticator getDefaultAuthenticator()
  {
    return new BBlankAuthenticator();
  }

  @Override
  public String getLoginRedirectURL()
  {
    // Path that web clients are redirected to when logging in with this scheme.
    return "/login-kerb";
  }

  @Override
  public Optional<String> getHelpHTML()
  {
    // Renders the help template. If the template cannot be read or processed, the scheme reports
    // no help instead of failing.
    try
    {
      return Optional.of(Template.process(helpTemplate));
    }
    catch (IOException e)
    {
      return Optional.empty();
    }
  }

  private static final BOrd helpTemplate = BOrd.make("module://ldap/com/tridium/ldap/rc/kerberosHelp.vm");
  public final static String SCHEME_NAME = "n4Kerberos";
  private Configuration configuration;
}
