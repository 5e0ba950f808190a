// Stand-in for the driver framework's history import learn (javax.baja.driver.ui.history): the
// discovery side of a history import manager. A driver's learn finds the remote histories
// (getDiscovery); Discover shows them as the learn table's roots.
package javax.baja.driver.ui.history;

import javax.baja.sys.BComponent;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class HistoryLearn
  extends MgrLearn
{
  /** The history module's lexicon. */
  public static final Lexicon histLex = Lexicon.make("history");

  public HistoryLearn(BHistoryImportManager manager)
  {
    super(manager);
  }

  /** The histories (or groups of them) to import that the device's station has; none by default. */
  public Object[] getDiscovery(BComponent target) { return new Object[0]; }

  /** One column: what each discovered item is (its text). */
  protected MgrColumn[] makeColumns()
  {
    return new MgrColumn[] { new MgrColumn(histLex.getText("history"), 0) { public Object get(Object row) { return String.valueOf(row); } } };
  }

  public MgrTypeInfo[] toTypes(Object discovery) { return new MgrTypeInfo[0]; }

  /** Groups of histories (depth 0) show their histories. */
  public boolean isDepthExpandable(int depth) { return depth == 0; }
  public boolean hasChildren(Object discovery) { return isGroup(discovery); }

  public void toRow(Object discovery, MgrEditRow row) throws Exception {}
}
