// Stand-in for the framework core (javax.baja.util): thrown by a validator that refuses a value.
package javax.baja.util;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;

public class CannotValidateException
  extends BajaRuntimeException
{
  public CannotValidateException(String msg) { super(msg); }

  public CannotValidateException(String msg, Throwable cause) { super(msg, cause); }

  public String toString(Context cx) { return getMessage(); }
}
