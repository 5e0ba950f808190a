// Stand-in for the UI toolkit's px cache shell (com.tridium.ui.BPxCacheShell): the shell of a px
// display kept in a px cache (widgets in it load their data synchronously).
package com.tridium.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidgetShell;

public class BPxCacheShell
  extends BWidgetShell
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPxCacheShell.class);
}
