// Stand-in for the UI toolkit's check box menu item (javax.baja.ui.BCheckBoxMenuItem).
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCheckBoxMenuItem extends BToggleButton
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCheckBoxMenuItem.class);

  public BCheckBoxMenuItem() {}
  public BCheckBoxMenuItem(ToggleCommand c) { super(c); }
  public BCheckBoxMenuItem(String text) { super(text); }
}
