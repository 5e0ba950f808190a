// Stand-in for the framework's serial exceptions (javax.baja.serial): the port is held by another
// owner.
package javax.baja.serial;

public class PortDeniedException extends Exception
{
  public PortDeniedException(String msg) { super(msg); }
}
