package javax.baja.workbench.celleditor;

import javax.baja.sys.Action;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDropDown;

/**
 * BDropDownCE is a cell editor which picks the value from a drop down.
 */
public abstract class BDropDownCE
  extends BWbCellEditor
{
  /** Linked to the drop down's valueModified. */
  public static final Action dropDownModified = newAction(Flags.HIDDEN, null);

  public abstract BDropDown getDropDown();

  public void doDropDownModified() { setModified(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDropDownCE.class);
}
