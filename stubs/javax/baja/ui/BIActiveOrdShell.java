// Stand-in for the UI toolkit's active-ord shell contract (javax.baja.ui.BIActiveOrdShell): a
// shell that knows the ord target and view it shows.
package javax.baja.ui;

import javax.baja.naming.OrdTarget;
import javax.baja.sys.BInterface;

public interface BIActiveOrdShell extends BInterface
{
  OrdTarget getActiveOrdTarget();
  String getActiveViewId();
}
