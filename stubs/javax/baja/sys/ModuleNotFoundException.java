// Stand-in for the framework core (javax.baja.sys): a module the runtime does not have.
package javax.baja.sys;

public class ModuleNotFoundException
  extends ModuleException
{
  public ModuleNotFoundException(String module) { super(module); }
}
