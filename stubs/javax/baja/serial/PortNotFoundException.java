// Stand-in for the framework's serial exceptions (javax.baja.serial): no port has that name.
package javax.baja.serial;

public class PortNotFoundException extends Exception
{
  public PortNotFoundException(String msg) { super(msg); }
}
