// Stand-in for the UI toolkit's table header renderer (javax.baja.ui.table.TableHeaderRenderer).
package javax.baja.ui.table;

import javax.baja.gx.Graphics;

public class TableHeaderRenderer
{
  public BTable getTable() { return table; }
  void setTable(BTable t) { table = t; }
  public void paintHeader(Graphics g, int column, double w, double h) {}
  private BTable table;
}
