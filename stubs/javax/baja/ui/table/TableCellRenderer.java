// Stand-in for the UI toolkit's table cell renderer (javax.baja.ui.table.TableCellRenderer).
package javax.baja.ui.table;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;

public class TableCellRenderer
{
  public static class Cell
  {
    public BTable table;
    public int row, column;
    public Object value;
    public boolean selected, focus;
    public double width, height;
  }

  public BTable getTable() { return table; }
  void setTable(BTable t) { table = t; }

  public String getCellText(Cell cell) { return cell.value == null ? "" : cell.value.toString(); }
  public BBrush getBackground(Cell cell) { return BBrush.NULL; }
  public BBrush getForeground(Cell cell) { return BBrush.NULL; }
  public BFont getFont(Cell cell) { return BFont.DEFAULT; }
  public void paintCell(Graphics g, Cell cell) {}

  private BTable table;
}
