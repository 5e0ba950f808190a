// Stand-in for the framework's desktop application base (com.tridium.ui.BNiagaraWidgetApplication).
package com.tridium.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidgetApplication;

public class BNiagaraWidgetApplication extends BWidgetApplication
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraWidgetApplication.class);
}
