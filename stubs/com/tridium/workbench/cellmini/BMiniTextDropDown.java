// Stand-in for the workbench's compact cell widgets (com.tridium.workbench.cellmini.BMiniTextDropDown): a
// text drop down sized for a table cell.
package com.tridium.workbench.cellmini;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextDropDown;

public class BMiniTextDropDown extends BTextDropDown
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMiniTextDropDown.class);
}
