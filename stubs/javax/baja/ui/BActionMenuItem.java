// Stand-in for the UI toolkit's command menu item (javax.baja.ui.BActionMenuItem): a menu item
// that invokes its command.
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BActionMenuItem extends BMenuItem
{
  public BActionMenuItem() {}
  public BActionMenuItem(Command c) { super(c); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BActionMenuItem.class);
}
