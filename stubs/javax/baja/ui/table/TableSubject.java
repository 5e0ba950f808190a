// Stand-in for the UI toolkit's table command subject (javax.baja.ui.table.TableSubject): the
// selected rows' subjects.
package javax.baja.ui.table;

public class TableSubject
{
  public TableSubject(BTable table)
  {
    this.table = table;
    int[] rows = table.getSelection().getRows();
    subjects = new Object[rows.length];
    for (int i = 0; i < rows.length; ++i) subjects[i] = table.getModel().getSubject(rows[i]);
  }

  public BTable getTable() { return table; }
  public int size() { return subjects.length; }
  public Object get(int i) { return subjects[i]; }
  public Object[] getSubjects() { return subjects.clone(); }
  public boolean isEmpty() { return subjects.length == 0; }

  private final BTable table;
  private final Object[] subjects;
}
