// Stand-in for the framework's registry (javax.baja.registry.RegistryException): the registry has
// no entry for what was asked.
package javax.baja.registry;

public class RegistryException extends javax.baja.sys.BajaRuntimeException
{
  public RegistryException(String msg) { super(msg); }
}
