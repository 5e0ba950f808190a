// Stand-in for the framework core (javax.baja.sys.TypeException): a type could not be used.
package javax.baja.sys;

public class TypeException extends BajaRuntimeException
{
  public TypeException(String msg) { super(msg); }
}
