package javax.baja.workbench.bql.table;

import java.util.ArrayList;
import java.util.List;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.ui.table.TableModel;

/**
 * The table model of a BQL query's result: one row a result row, a column each result column,
 * then the nav column (the ord of each row's nav node: the row object, else its first cell that is
 * one) when every row has one. The ords are
 * resolved against the base, the object the query ran on.
 */
public class BqlTableModel
  extends TableModel
{
  public BqlTableModel(BObject base, BITable<? extends BIObject> result, Context cx)
  {
    this.base = base;
    this.cx = cx;
    Column[] cols = result.getColumns().list();
    List<String> ords = new ArrayList<>();
    boolean nav = true;
    try (TableCursor<? extends BIObject> c = result.cursor())
    {
      while (c.next())
      {
        BIObject[] row = new BIObject[cols.length];
        for (int i = 0; i < cols.length; i++) row[i] = c.cell(cols[i]);
        cells.add(row);
        BIObject obj = c.get();
        subjects.add(obj);
        // the row's nav node: the row object, else the first cell that is one (a whole component)
        BINavNode node = obj instanceof BINavNode ? (BINavNode)obj : null;
        for (int i = 0; node == null && i < row.length; i++) if (row[i] instanceof BINavNode) node = (BINavNode)row[i];
        if (node != null) ords.add(node.getNavOrd().toString());
        else nav = false;
      }
    }
    for (int i = 0; i < cols.length; i++) columns.add(new BqlTableColumn.Cell(cols[i], cells, i));
    if (nav && !cells.isEmpty())
    {
      navColumn = new BqlTableColumn.Nav(ords);
      columns.add(navColumn);
    }
  }

  /** The object the query ran on. */
  public BObject getBase() { return base; }

  /** The column of the rows' ords, or null when the rows are no nav nodes. */
  public BqlTableColumn.Nav getNavColumn() { return navColumn; }

  public BqlTableColumn getColumn(int col) { return columns.get(col); }

  public int getRowCount() { return cells.size(); }
  public int getColumnCount() { return columns.size(); }
  public String getColumnName(int col) { return columns.get(col).getDisplayName(cx); }
  public Object getValueAt(int row, int col) { return columns.get(col).getValueAt(row); }
  public Object getSubject(int row) { return subjects.get(row); }

  private final BObject base;
  private final Context cx;
  private final List<BIObject[]> cells = new ArrayList<>();
  private final List<BIObject> subjects = new ArrayList<>();
  private final List<BqlTableColumn> columns = new ArrayList<>();
  private BqlTableColumn.Nav navColumn;
}
