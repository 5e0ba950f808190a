/*
 * Abstract cell editor that holds one mini list drop down as a child and marks itself modified
 * whenever the drop down's value changes.
 */
package javax.baja.workbench.celleditor;

import com.tridium.workbench.cellmini.BMiniListDropDown;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDropDown;
import javax.baja.ui.BListDropDown;

/**
 * BListDropDownCE is a cell editor which picks the value from a list.
 */
public abstract class BListDropDownCE
  extends BDropDownCE
{
  public BListDropDownCE()
  {
    add("listDrop", listDrop);
    // The drop down's valueModified is linked to dropDownModified, which calls setModified;
    // getDropDown and getListDropDown both return this same child.
    linkTo("linkMod", listDrop, BDropDown.valueModified, dropDownModified);
  }

  public BDropDown getDropDown() { return listDrop; }

  public BListDropDown getListDropDown() { return listDrop; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BListDropDownCE.class);

  private final BMiniListDropDown listDrop = new BMiniListDropDown();
}
