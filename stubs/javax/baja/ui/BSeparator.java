// Stand-in for the UI toolkit's menu/tool bar separator (javax.baja.ui.BSeparator).
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSeparator extends BWidget
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSeparator.class);

  public BSeparator() {}
  public BSeparator(javax.baja.ui.enums.BOrientation o) { orientation = o; }
  public javax.baja.ui.enums.BOrientation getOrientation() { return orientation; }
  private javax.baja.ui.enums.BOrientation orientation = javax.baja.ui.enums.BOrientation.horizontal;
  @Override public String describe() { return "----"; }
}
