// Stand-in for the framework core (javax.baja.sys.CursorException): a cursor was used in a way it
// does not allow (e.g. after it was closed).
package javax.baja.sys;

public class CursorException extends BajaRuntimeException
{
  public CursorException(String msg) { super(msg); }
}
