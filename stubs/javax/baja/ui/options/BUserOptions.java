// Stand-in for the UI toolkit's per-user options (javax.baja.ui.options.BUserOptions).
package javax.baja.ui.options;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUserOptions extends BOptions
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserOptions.class);
}
