// Stand-in for the UI toolkit's step-wizard framework (com.tridium.ui.wizard.step, host code): which
// of the wizard's buttons (back, next, finish, cancel) a step enables.
package com.tridium.ui.wizard.step;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BWizardButtonMode extends BObject
{
  public static BWizardButtonMode make(boolean back, boolean next, boolean finish, boolean cancel)
  {
    return new BWizardButtonMode(back, next, finish, cancel);
  }

  private BWizardButtonMode(boolean back, boolean next, boolean finish, boolean cancel)
  {
    this.back = back; this.next = next; this.finish = finish; this.cancel = cancel;
  }

  public boolean canBack() { return back; }
  public boolean canNext() { return next; }
  public boolean canFinish() { return finish; }
  public boolean canCancel() { return cancel; }

  public String toString()
  {
    return (back ? "back " : "") + (next ? "next " : "") + (finish ? "finish " : "") + (cancel ? "cancel" : "");
  }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWizardButtonMode.class);

  private final boolean back, next, finish, cancel;
}
