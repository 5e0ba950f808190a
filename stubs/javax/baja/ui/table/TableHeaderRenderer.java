// Stand-in for the UI toolkit's table header renderer (javax.baja.ui.table.TableHeaderRenderer).
package javax.baja.ui.table;

import javax.baja.gx.Graphics;

public class TableHeaderRenderer
{
  public BTable getTable() { return table; }
  void setTable(BTable t) { table = t; }
  public void paintHeader(Graphics g, int column, double w, double h) {}

  /** One column header: its column and size. */
  public static class Header
  {
    public int column;
    public double width, height;
  }

  public double getHeaderHeight() { return 20; }
  /** The width the header's text needs. */
  public double getPreferredHeaderWidth(Header header)
  {
    Object name = table == null || table.getModel() == null ? null : table.getModel().getColumnName(header.column);
    return com.tridium.ui.theme.Theme.table().getHeaderFont().width(name == null ? "" : name.toString()) + 8;
  }
  public void paintHeader(Graphics g, Header header) {}
  public javax.baja.gx.BBrush getBackground(Header header) { return javax.baja.gx.BBrush.NULL; }
  public javax.baja.gx.BBrush getForeground(Header header) { return javax.baja.gx.BBrush.makeSolid(javax.baja.gx.BColor.black); }
  private BTable table;
}
