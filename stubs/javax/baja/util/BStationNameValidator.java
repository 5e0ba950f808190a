// Stand-in for the framework utilities (javax.baja.util): checks a station name: 1 to 64 letters,
// digits, '_' or '-', starting with a letter.
package javax.baja.util;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStationNameValidator
  extends BObject
  implements BIValidator
{
  public static final BStationNameValidator INSTANCE = new BStationNameValidator();

  public void validate(BObject value, Context cx)
    throws CannotValidateException
  {
    String name = String.valueOf(value);
    if (!name.matches("[A-Za-z][A-Za-z0-9_-]{0,63}"))
      throw new CannotValidateException("Invalid station name: " + name);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationNameValidator.class);
}
