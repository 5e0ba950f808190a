// Stand-in for the UI toolkit's tree table cell renderer (javax.baja.ui.treetable.TreeTableCellRenderer).
package javax.baja.ui.treetable;

import javax.baja.ui.table.TableCellRenderer;

public class TreeTableCellRenderer
  extends TableCellRenderer
{
  /** Paint the line between the cell and the next column (nothing is painted here). */
  protected void paintVerticalLine(javax.baja.gx.Graphics g, Cell cell) {}

}
