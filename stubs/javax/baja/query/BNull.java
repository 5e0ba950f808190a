// Stand-in for the framework's query module (javax.baja.query.BNull): the value "no value".
package javax.baja.query;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BNull extends BSimple
{
  public static final BNull DEFAULT = new BNull();

  private BNull() {}

  public String encodeToString() { return "null"; }
  public BObject decodeFromString(String s) { return DEFAULT; }

  public static final Type TYPE = Sys.loadType(BNull.class);
  public Type getType() { return TYPE; }
}
