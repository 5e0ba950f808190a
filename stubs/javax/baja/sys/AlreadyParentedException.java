// Stand-in for the framework core (javax.baja.sys): a value added where it already has a parent.
package javax.baja.sys;

public class AlreadyParentedException
  extends BajaRuntimeException
{
  public AlreadyParentedException(String msg) { super(msg); }
}
