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

  /** The modules this one's classes name (see ModuleIndex), each as its rt part. */
  public javax.baja.registry.DependencyInfo[] getDependencies()
  {
    return ModuleIndex.dependencies(moduleName).stream()
      .map(m -> new javax.baja.registry.DependencyInfo(m + "-" + RuntimeProfile.rt, "", getVendorVersion()))
      .toArray(javax.baja.registry.DependencyInfo[]::new);
  }

  /** The name of the module part ("module-profile"). */
  public String getModulePartName() { return moduleName + "-" + profile; }
  /** When the module was built (millis); the stand-in modules carry no build record. */
  public long getBuildTime() { return 0L; }
  public String getVendor() { return ""; }
  public javax.baja.util.Version getVendorVersion() { return new javax.baja.util.Version("0"); }
  public String getDescription() { return moduleName; }

  public String toString() { return moduleName + "-" + profile; }

  private final String moduleName;
  private final boolean war;
  private final RuntimeProfile profile;
}
