// Stand-in for the framework's converter (javax.baja.util.BNullConverter): a converter that gives no
// value, so a link that uses it carries nothing from its source to its target.
package javax.baja.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNullConverter extends BConverter
{
  public static final Type TYPE = Sys.loadType(BNullConverter.class);
  public Type getType() { return TYPE; }
}
