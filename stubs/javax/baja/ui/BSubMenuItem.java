// Stand-in for the UI toolkit's sub menu item (javax.baja.ui.BSubMenuItem): holds a menu.
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSubMenuItem extends BMenuItem
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSubMenuItem.class);

  public BSubMenuItem() {}
  public BSubMenuItem(BMenu menu)
  {
    super(menu.getText());
    add("menu", menu);
  }

  public BMenu getMenu() { return (BMenu)get("menu"); }
}
