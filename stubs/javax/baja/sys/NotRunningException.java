// Stand-in for the framework core (javax.baja.sys): thrown by the component model and registry.
package javax.baja.sys;

public class NotRunningException extends BajaRuntimeException
{
  public NotRunningException() {}
  public NotRunningException(String msg) { super(msg); }
  public NotRunningException(String msg, Throwable cause) { super(msg, cause); }
}
