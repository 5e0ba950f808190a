/*
 * Shows the shell's active ord as plain text in a centered label; the text changes only when
 * activeViewChanged is called.
 */
package com.tridium.workbench.shell;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.workbench.BWbLocatorBar;
import javax.baja.workbench.BWbShell;

/**
 * BNiagaraWbLocatorBar shows the active ord of the shell.
 */
public class BNiagaraWbLocatorBar
  extends BWbLocatorBar
{
  public BNiagaraWbLocatorBar() { shell = null; }

  public BNiagaraWbLocatorBar(BWbShell shell, boolean showPath, boolean showOrdField)
  {
    this.shell = shell;
    setCenter(path);
  }

  @Override
  public void activeViewChanged()
  {
    // Empty text when there is no shell or no active ord, as with a blank tab.
    path.setText(shell == null || shell.getActiveOrd() == null ? "" : shell.getActiveOrd().toString());
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraWbLocatorBar.class);

  final BWbShell shell;
  final BLabel path = new BLabel();
}
