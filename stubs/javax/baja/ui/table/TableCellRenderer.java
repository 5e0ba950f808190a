// Stand-in for the UI toolkit's table cell renderer (javax.baja.ui.table.TableCellRenderer).
package javax.baja.ui.table;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;

/**
 * Gives each cell its value's text (empty for null) and the default font. Every brush is the null
 * brush, and painting draws nothing.
 */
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
  public BBrush getSelectionBackground(Cell cell) { return BBrush.NULL; }
  public BBrush getSelectionForeground(Cell cell) { return BBrush.NULL; }
  public BFont getFont(Cell cell) { return BFont.DEFAULT; }
  public void paintCell(Graphics g, Cell cell) { paintCellBackground(g, cell); paintCellForeground(g, cell); }
  protected void paintCellBackground(Graphics g, Cell cell) {}
  protected void paintCellForeground(Graphics g, Cell cell) {}
  public double getPreferredCellWidth(Cell cell) { return getFont(cell).width(getCellText(cell)); }

  private BTable table;
}
