// Stand-in for the UI toolkit's radio menu item (javax.baja.ui.BRadioButtonMenuItem).
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BRadioButtonMenuItem extends BToggleButton
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRadioButtonMenuItem.class);

  public BRadioButtonMenuItem() {}
  public BRadioButtonMenuItem(ToggleCommand c) { super(c); }
}
