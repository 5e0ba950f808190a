// Stand-in for the framework core (javax.baja.sys): the framework's unchecked exception.
package javax.baja.sys;

public class BajaRuntimeException extends RuntimeException
{
  /** The message for the context's language. */
  public String toString(Context cx) { return getLocalizedMessage() != null ? getLocalizedMessage() : toString(); }

  public BajaRuntimeException() {}
  public BajaRuntimeException(String msg) { super(msg); }
  public BajaRuntimeException(String msg, Throwable cause) { super(msg, cause); }
  public BajaRuntimeException(Throwable cause) { super(cause); }
}
