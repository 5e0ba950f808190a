// Stand-in for the UI toolkit's tree table controller (javax.baja.ui.treetable.TreeTableController):
// the gesture hooks of a tree table; the stand-in renderer sends no gestures, code may call them.
package javax.baja.ui.treetable;

import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.TableController;

public class TreeTableController
  extends TableController
{
  public TreeTableController() {}

  /** The pointer entered the cell. */
  protected void cellEntered(BMouseEvent e, int row, int col) {}
  /** The pointer left the cell. */
  protected void cellExited(BMouseEvent e, int row, int col) {}
}
