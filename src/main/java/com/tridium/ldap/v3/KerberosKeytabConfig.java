package com.tridium.ldap.v3;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * KerberosKeytabConfig is the login configuration of the station's own Kerberos principal when it
 * signs in with a key tab: the JDK's Kerberos login module reads the principal's key from the key
 * tab file, keeps it for accepting service tickets, and starts no security contexts itself.
 */
public class KerberosKeytabConfig
  extends Configuration
{
  public KerberosKeytabConfig(String principal, String keytabPath)
  {
    options.put("principal", principal);
    options.put("useKeyTab", "true");
    options.put("keyTab", keytabPath);
    options.put("storeKey", "true");
    options.put("doNotPrompt", "true");
    options.put("isInitiator", "false");
  }

  @Override
  public AppConfigurationEntry[] getAppConfigurationEntry(String name)
  {
    return new AppConfigurationEntry[] {
      new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
  }

  private final Map<String, String> options = new HashMap<>();
}
