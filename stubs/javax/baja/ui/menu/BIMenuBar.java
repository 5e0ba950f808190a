// Stand-in for the UI toolkit's menu bar contract (javax.baja.ui.menu.BIMenuBar): menus known by their
// ids ("file", "edit", "window", "help", ...).
package javax.baja.ui.menu;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIMenuBar
  extends BInterface
{
  /** The menu of that id, or null. */
  BIMenu getMenu(String id);

  /** Put the menu under the id, in place of the one there. */
  void setMenu(String id, BIMenu menu);

  /** Remove the menu of that id, if there is one. */
  void removeMenu(String id);

  Type TYPE = Sys.loadType(BIMenuBar.class);
}
