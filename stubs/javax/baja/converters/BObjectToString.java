// Stand-in for the framework's converters (javax.baja.converters): the converter of a binding that
// turns the bound object into text with a format.
package javax.baja.converters;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BConverter;

public class BObjectToString
  extends BConverter
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObjectToString.class);
}
