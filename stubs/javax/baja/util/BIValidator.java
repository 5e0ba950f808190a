// Stand-in for the framework core (javax.baja.util): an object that checks a value and throws
// CannotValidateException when it refuses it.
package javax.baja.util;

import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIValidator
  extends BInterface
{
  public void validate(BObject value, Context cx)
    throws CannotValidateException;

  public static final Type TYPE = Sys.loadType(BIValidator.class);
}
