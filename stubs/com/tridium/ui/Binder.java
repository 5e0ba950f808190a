// Stand-in for the UI toolkit's binder (com.tridium.ui.Binder): what a bound widget answers to
// the framework hook for its bindings; the stand-in widgets have none.
package com.tridium.ui;

import javax.baja.ui.BBinding;

public class Binder
{
  public BBinding[] getBindings() { return new BBinding[0]; }
}
