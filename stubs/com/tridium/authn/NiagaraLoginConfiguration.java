// Stand-in for the station's sign-in framework (com.tridium.authn): a JAAS login configuration that
// names one login module, its control flag and its options for every application name.
package com.tridium.authn;

import java.util.Map;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public class NiagaraLoginConfiguration
  extends Configuration
{
  public NiagaraLoginConfiguration(String loginModuleName, AppConfigurationEntry.LoginModuleControlFlag flag, Map<String, ?> options)
  {
    entry = new AppConfigurationEntry(loginModuleName, flag, options);
  }

  public AppConfigurationEntry[] getAppConfigurationEntry(String name)
  {
    return new AppConfigurationEntry[] { entry };
  }

  private final AppConfigurationEntry entry;
}
