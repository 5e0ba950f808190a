package com.tridium.workbench.nav;

import javax.baja.sys.BAbsTime;

/**
 * NavMonitor keeps the time the user last browsed the nav tree (expanded a node): views that load
 * nav nodes touch it.
 */
public final class NavMonitor
{
  private NavMonitor() {}

  /** The user browsed the nav tree now. */
  public static void touch() { lastTouch = BAbsTime.now(); }

  private static volatile BAbsTime lastTouch = BAbsTime.NULL;
}
