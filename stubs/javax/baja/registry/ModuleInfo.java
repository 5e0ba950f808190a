// Stand-in for the framework's registry (javax.baja.registry): what the registry knows of a module.
package javax.baja.registry;

public interface ModuleInfo
{
  String getModuleName();
  /** The module part's name: "module-profile". */
  default String getModulePartName() { return getModuleName() + "-" + getRuntimeProfile(); }
  default javax.baja.nre.platform.RuntimeProfile getRuntimeProfile() { return javax.baja.nre.platform.RuntimeProfile.rt; }
  /** The module parts this one depends on. */
  default DependencyInfo[] getDependencies() { return new DependencyInfo[0]; }
  default String getVendor() { return ""; }
  default javax.baja.util.Version getVendorVersion() { return new javax.baja.util.Version("0"); }
  /** The types of the module that the registry has loaded. */
  default TypeInfo[] getTypes()
  {
    return java.util.Arrays.stream(javax.baja.sys.Sys.getRegistry().getTypes())
      .filter(t -> t.getModuleName().equals(getModuleName())).toArray(TypeInfo[]::new);
  }
}
