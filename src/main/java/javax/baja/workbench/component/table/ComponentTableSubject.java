package javax.baja.workbench.component.table;

import javax.baja.sys.BComponent;
import javax.baja.ui.table.TableSubject;

/**
 * ComponentTableSubject is the subject of a command on the selected
 * rows of a component table.
 */
public class ComponentTableSubject
  extends TableSubject
{
  public ComponentTableSubject(BComponentTable table)
  {
    super(table);
  }

  public BComponent getComponent(int i) { return (BComponent)get(i); }

  public BComponent[] getComponents()
  {
    BComponent[] r = new BComponent[size()];
    for (int i = 0; i < r.length; ++i) r[i] = getComponent(i);
    return r;
  }
}
