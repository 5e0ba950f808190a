// Stand-in for the UI toolkit's menu contract (javax.baja.ui.menu.BIMenu): a menu whose items are
// known by their keys (the item's slot name).
package javax.baja.ui.menu;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.Command;

public interface BIMenu
  extends BInterface
{
  /** Add the command's item under the key (a trailing "?" makes the key unique). */
  void addItem(String key, Command command);

  void addSeparator();

  /** Remove the item of that key, if there is one. */
  void removeItem(String key);

  /** Remove every item whose key is not one of these. */
  void retainItems(String[] keys);

  Type TYPE = Sys.loadType(BIMenu.class);
}
