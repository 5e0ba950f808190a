// Stand-in for the framework core (javax.baja.sys): an action that failed, with the reason shown to
// the user.
package javax.baja.sys;

public class ActionInvokeException extends BajaRuntimeException
{
  public ActionInvokeException(String msg, Throwable cause) { super(msg, cause); }
  public ActionInvokeException(String msg) { super(msg); }
}
