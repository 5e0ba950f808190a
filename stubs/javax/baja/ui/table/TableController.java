// Stand-in for the UI toolkit's table controller (javax.baja.ui.table.TableController): the
// gesture hooks a subclass overrides.
package javax.baja.ui.table;

import javax.baja.ui.BMenu;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;

public class TableController
{
  public BTable getTable() { return table; }
  void setTable(BTable t) { table = t; }

  public void mousePressed(BMouseEvent e) {}
  public void mouseReleased(BMouseEvent e) {}
  public void keyPressed(BKeyEvent e) {}
  public void keyReleased(BKeyEvent e) {}
  protected void cellDoubleClicked(BMouseEvent e, int row, int col) {}
  /** The Enter and Escape keys: nothing by default. */
  protected void handleEnter(BKeyEvent e) {}
  protected void handleEscape(BKeyEvent e) {}
  protected void cellPopup(BMouseEvent e, int row, int col) {}
  protected void headerPopup(BMouseEvent e, int col) {}
  /** The header of the column was pressed. */
  protected void headerPressed(BMouseEvent e, int col) {}
  protected void backgroundPopup(BMouseEvent e) {}
  protected BMenu makePopup(BMouseEvent e) { return null; }
  public void handleDoubleClick(int row, int col) { cellDoubleClicked(null, row, col); }
  protected void cellPressed(BMouseEvent e, int row, int col) {}
  protected void cellReleased(BMouseEvent e, int row, int col) {}
  /** The menu of the table's options button. */
  protected BMenu makeOptionsMenu() { return new BMenu(); }
  public TableSelection getSelection() { return table == null ? null : table.getSelection(); }
  public TableModel getModel() { return table == null ? null : table.getModel(); }

  private BTable table;
}
