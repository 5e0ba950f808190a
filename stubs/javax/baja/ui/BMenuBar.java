// Stand-in for the UI toolkit's menu bar (javax.baja.ui.BMenuBar).
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMenuBar extends BWidget implements javax.baja.ui.menu.BIMenuBar
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMenuBar.class);

  public BMenuBar() {}

  public javax.baja.ui.menu.BIMenu getMenu(String id) { return get(id) instanceof javax.baja.ui.menu.BIMenu ? (javax.baja.ui.menu.BIMenu)get(id) : null; }
  public void setMenu(String id, javax.baja.ui.menu.BIMenu menu)
  {
    if (get(id) != null) set(id, (javax.baja.sys.BValue)menu); else add(id, (javax.baja.sys.BValue)menu);
  }
  public void removeMenu(String id) { if (get(id) != null) remove(id); }
}
