// Stand-in for the UI toolkit's tree table command subject (javax.baja.ui.treetable.TreeTableSubject).
package javax.baja.ui.treetable;

import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableSubject;

public class TreeTableSubject extends TableSubject
{
  public TreeTableSubject(BTable table) { super(table); }
}
