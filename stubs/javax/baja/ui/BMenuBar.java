// Stand-in for the UI toolkit's menu bar (javax.baja.ui.BMenuBar).
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMenuBar extends BWidget
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMenuBar.class);

  public BMenuBar() {}
}
