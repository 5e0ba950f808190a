// Stand-in for the fox protocol's Kerberos login configuration (com.tridium.fox.kerberos): the JDK's
// Kerberos login module, reading the ticket cache (and the key tab when asked).
package com.tridium.fox.kerberos;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public class KerberosConfig
  extends Configuration
{
  public KerberosConfig(boolean useTicketCache, boolean isInitiator)
  {
    options.put("useTicketCache", String.valueOf(useTicketCache));
    options.put("isInitiator", String.valueOf(isInitiator));
    options.put("doNotPrompt", "true");
  }

  /** A login of the principal with its password (asked through the callback handler). */
  public KerberosConfig(String principal)
  {
    this(false, true);
    options.put("principal", principal);
    options.put("doNotPrompt", "false");
    options.put("storeKey", "true");
  }

  /** Whether the login starts security contexts (a client) or only accepts them (a service). */
  public void setIsInitiator(boolean isInitiator) { options.put("isInitiator", String.valueOf(isInitiator)); }

  @Override
  public AppConfigurationEntry[] getAppConfigurationEntry(String name)
  {
    return new AppConfigurationEntry[] {
      new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
  }

  private final Map<String, String> options = new HashMap<>();
}
