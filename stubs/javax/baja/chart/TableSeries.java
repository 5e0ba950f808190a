// Stand-in for the chart module's table series (javax.baja.chart.TableSeries): the x and y columns
// of a table (such as a history query's result), read once into memory; a "trendFlags" column, if
// the table has one, gives the rows' trend flags.
package javax.baja.chart;

import java.util.ArrayList;
import java.util.List;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.history.BTrendFlags;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.Type;

public class TableSeries
  extends Series
{
  @SuppressWarnings({"rawtypes", "unchecked"})
  public TableSeries(String name, BITable table, String xColumn, String yColumn)
  {
    Column x = table.getColumns().get(xColumn);
    Column y = table.getColumns().get(yColumn);
    Column f = table.getColumns().get("trendFlags");
    if (x == null || y == null) throw new IllegalArgumentException("no column " + (x == null ? xColumn : yColumn));
    this.name = name != null ? name : y.getName();
    this.cols = new Column[] { x, y };
    try (TableCursor<? extends BIObject> c = table.cursor())
    {
      while (c.next())
      {
        rows.add(new Object[] { c.cell(x), c.cell(y) });
        Object fl = f == null ? null : c.cell(f);
        flags.add(fl instanceof BTrendFlags ? ((BTrendFlags)fl).getBits() & 0xff : 0);
      }
    }
  }

  public String getName() { return name; }
  public int getRowCount() { return rows.size(); }
  public Object getValue(int row, int col) { return rows.get(row)[col]; }
  public String getColumnName(int col) { return cols[col].getName(); }
  public String getColumnDisplayName(int col) { return cols[col].getDisplayName(null); }
  public Type getColumnType(int col) { return cols[col].getType(); }
  public BFacets getColumnFacets(int col) { return cols[col].getFacets(); }
  public int getTrendFlags(int row) { return flags.get(row); }

  private final String name;
  private final Column[] cols;
  private final List<Object[]> rows = new ArrayList<>();
  private final List<Integer> flags = new ArrayList<>();
}
