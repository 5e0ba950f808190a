// Stand-in for the framework's module registry (com.tridium.sys.registry): the registry's record of an
// installed module: its name, whether it is a web app, and its runtime profile.
package com.tridium.sys.registry;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.registry.ModuleInfo;

public class NModuleInfo
  implements ModuleInfo
{
  public NModuleInfo(String moduleName, boolean war, RuntimeProfile profile)
  {
    this.moduleName = moduleName;
    this.war = war;
    this.profile = profile;
  }

  public String getModuleName() { return moduleName; }
  public boolean isWar() { return war; }
  public RuntimeProfile getRuntimeProfile() { return profile; }

  public String toString() { return moduleName + "-" + profile; }

  private final String moduleName;
  private final boolean war;
  private final RuntimeProfile profile;
}
