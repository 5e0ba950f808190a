// Stand-in for the workbench's compact cell widgets (com.tridium.workbench.cellmini.BMiniTextField): a
// text field sized for a table cell.
package com.tridium.workbench.cellmini;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;

public class BMiniTextField extends BTextField
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMiniTextField.class);
}
