// Stand-in for the UI toolkit's tool bar contract (javax.baja.ui.toolbar.BIToolBar): buttons known by
// their ids.
package javax.baja.ui.toolbar;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIToolBar
  extends BInterface
{
  /** Remove the button of that id, if there is one. */
  void removeButton(String id);

  Type TYPE = Sys.loadType(BIToolBar.class);
}
