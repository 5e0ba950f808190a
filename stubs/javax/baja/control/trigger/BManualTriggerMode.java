// Stand-in for the framework's trigger modes (javax.baja.control.trigger): a trigger that fires only
// when fired by hand.
package javax.baja.control.trigger;

import javax.baja.sys.BSimple;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BManualTriggerMode
  extends BSimple
{
  public static BManualTriggerMode make() { return INSTANCE; }
  private static final BManualTriggerMode INSTANCE = new BManualTriggerMode();
  public static final BManualTriggerMode DEFAULT = INSTANCE;

  private BManualTriggerMode() {}

  public String encodeToString() { return "manual"; }
  public BObject decodeFromString(String s) { return INSTANCE; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BManualTriggerMode.class);
}
