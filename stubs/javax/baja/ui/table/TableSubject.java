// Stand-in for the UI toolkit's table command subject (javax.baja.ui.table.TableSubject): the
// selected rows' subjects.
package javax.baja.ui.table;

public class TableSubject
{
  public TableSubject(BTable table) { this(table, table.getSelection().getRows(), -1); }

  /** The subject of the rows; the active row is the one the gesture was on (-1 none). */
  public TableSubject(BTable table, int[] rows, int activeRow)
  {
    this.table = table;
    this.rows = rows.clone();
    this.activeRow = activeRow;
    subjects = new Object[rows.length];
    for (int i = 0; i < rows.length; ++i) subjects[i] = table.getModel().getSubject(rows[i]);
  }

  /** The table row of the i-th item. */
  public int getRow(int i) { return rows[i]; }
  /** The table rows of the items. */
  public int[] getRows() { return rows.clone(); }
  public int getActiveRow() { return activeRow; }

  public BTable getTable() { return table; }
  public int size() { return subjects.length; }
  public Object get(int i) { return subjects[i]; }
  public Object[] getSubjects() { return subjects.clone(); }
  public boolean isEmpty() { return subjects.length == 0; }

  private final BTable table;
  private final Object[] subjects;
  private final int[] rows;
  private final int activeRow;
}
