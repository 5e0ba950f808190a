// Stand-in for the framework's registry (javax.baja.registry): a module's declared dependency on
// another module part, with the least vendor version it needs.
package javax.baja.registry;

public class DependencyInfo
{
  public DependencyInfo(String modulePartName, String vendor, javax.baja.util.Version vendorVersion)
  {
    this.modulePartName = modulePartName;
    this.vendor = vendor;
    this.vendorVersion = vendorVersion;
  }

  public String getModulePartName() { return modulePartName; }
  /** The registry's record of the module part depended on. */
  public ModuleInfo getModuleInfo()
  {
    int dash = modulePartName.lastIndexOf('-');
    return new com.tridium.sys.registry.NModuleInfo(dash < 0 ? modulePartName : modulePartName.substring(0, dash), false,
      dash < 0 ? javax.baja.nre.platform.RuntimeProfile.rt : javax.baja.nre.platform.RuntimeProfile.valueOf(modulePartName.substring(dash + 1)));
  }
  public String getVendor() { return vendor; }
  public javax.baja.util.Version getVendorVersion() { return vendorVersion; }

  private final String modulePartName;
  private final String vendor;
  private final javax.baja.util.Version vendorVersion;
}
