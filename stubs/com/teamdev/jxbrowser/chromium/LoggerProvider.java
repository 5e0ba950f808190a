// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): the level of the log of the engine.
package com.teamdev.jxbrowser.chromium;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LoggerProvider
{
  private LoggerProvider() {}

  public static void setLevel(Level level) { Logger.getLogger("chromium").setLevel(level); }
}
