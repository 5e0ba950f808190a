// Stand-in for the workbench's compact cell widgets (com.tridium.workbench.cellmini.BMiniListDropDown): a
// list drop down sized for a table cell.
package com.tridium.workbench.cellmini;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;

public class BMiniListDropDown extends BListDropDown
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMiniListDropDown.class);
}
