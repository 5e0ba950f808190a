// Stand-in for the framework's UI environment (com.tridium.ui.UiEnv): headless, one screen of a fixed size.
package com.tridium.ui;

import javax.baja.gx.BRectGeom;
import javax.baja.gx.IRectGeom;
import javax.baja.ui.BWidget;

public class UiEnv
{
  public static UiEnv get() { return INSTANCE; }
  /** Whether the toolkit is the small (embedded) edition; the stand-in is the full one. */
  public boolean isMicroEdition() { return false; }
  /** Puts the shell into kiosk mode (full screen, no other windows): nothing to do headless. */
  public void setKiosk(javax.baja.workbench.BWbShell shell) {}

  /** The bounds of the screen the widget is on. */
  public IRectGeom getScreenBounds(BWidget w) { return BRectGeom.make(0, 0, 1280, 1024); }

  /** Shows (or hides, with null text) the bubble help of the widget at the point. */
  public void updateBubbleHelp(BWidget w, double x, double y, String text) { w.setToolTip(text); }
  /** Runs the task as the UI thread would: the stand-in has none, so one task at a time, now. */
  public void invokeLater(Runnable r) { synchronized (this) { r.run(); } }
  /** Runs the task on the UI thread and waits for it (and what it queued): now, here. */
  public void invokeWaitAndProcess(Runnable r) { invokeLater(r); }

  private static final UiEnv INSTANCE = new UiEnv();
}
