// Stand-in for the desktop window environment (com.tridium.ui.awt.AwtUiEnv): headless, so frames are
// never maximized and the screen is a fixed size.
package com.tridium.ui.awt;

import javax.baja.gx.BRectGeom;
import javax.baja.gx.IRectGeom;
import javax.baja.ui.BWidget;

public class AwtUiEnv
{
  public static AwtUiEnv get() { return INSTANCE; }

  public boolean isMaximized(BWidget frame) { return false; }
  public void setMaximized(BWidget frame, boolean v) {}
  public IRectGeom getDefaultScreenBounds() { return BRectGeom.make(0, 0, 1280, 1024); }

  private static final AwtUiEnv INSTANCE = new AwtUiEnv();
}
