// Stand-in for the framework's UI environment (com.tridium.ui.UiEnv): headless, one screen of a fixed size.
package com.tridium.ui;

import javax.baja.gx.BRectGeom;
import javax.baja.gx.IRectGeom;
import javax.baja.ui.BWidget;

public class UiEnv
{
  public static UiEnv get() { return INSTANCE; }

  /** The bounds of the screen the widget is on. */
  public IRectGeom getScreenBounds(BWidget w) { return BRectGeom.make(0, 0, 1280, 1024); }

  /** Runs the task as the UI thread would: the stand-in has none, so one task at a time, now. */
  public void invokeLater(Runnable r) { synchronized (this) { r.run(); } }

  private static final UiEnv INSTANCE = new UiEnv();
}
