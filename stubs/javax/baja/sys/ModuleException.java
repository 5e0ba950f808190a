// Stand-in for the framework core (javax.baja.sys.ModuleException): a module could not be loaded.
package javax.baja.sys;

public class ModuleException extends BajaRuntimeException
{
  public ModuleException(String msg) { super(msg); }
}
