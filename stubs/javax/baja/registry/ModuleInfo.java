// Stand-in for the framework's registry (javax.baja.registry): what the registry knows of a module.
package javax.baja.registry;

public interface ModuleInfo
{
  String getModuleName();
}
