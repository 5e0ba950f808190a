// Stand-in for the UI toolkit's menu item (javax.baja.ui.BMenuItem): a button in a menu.
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMenuItem extends BAbstractButton
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMenuItem.class);

  public BMenuItem() {}
  public BMenuItem(String text) { super(text); }
  public BMenuItem(Command c) { super(c); }

  public BAccelerator getAccelerator() { return accelerator; }
  public void setAccelerator(BAccelerator a) { accelerator = a; }
  private BAccelerator accelerator = BAccelerator.DEFAULT;

  @Override public String describe() { return "MenuItem \"" + getText() + "\"" + (isEnabled() ? "" : " (disabled)"); }
}
