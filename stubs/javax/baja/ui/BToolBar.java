// Stand-in for the UI toolkit's tool bar (javax.baja.ui.BToolBar): add(name, Command) makes a button.
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BToolBar extends BWidget implements javax.baja.ui.toolbar.BIToolBar
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BToolBar.class);

  public BToolBar() {}

  public BAbstractButton add(String name, Command cmd)
  {
    BAbstractButton b = BAbstractButton.make(cmd);
    add(name, b);
    return b;
  }

  public void addSeparator() { add(null, new BSeparator()); }
  public void removeButton(String id) { if (get(id) != null) remove(id); }
  /** A button of the command, under the name. */
  public BAbstractButton addButton(String name, Command cmd) { return add(name, cmd); }
}
