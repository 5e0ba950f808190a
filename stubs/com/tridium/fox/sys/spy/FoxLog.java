// Stand-in for the framework's fox protocol (com.tridium.fox.sys.spy): a named fox trace log over a
// java.util.logging logger.
package com.tridium.fox.sys.spy;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FoxLog
{
  public static FoxLog make(String name) { return new FoxLog(Logger.getLogger(name)); }

  private FoxLog(Logger log) { this.log = log; }

  public Logger log() { return log; }

  public boolean isTraceOn() { return log.isLoggable(Level.FINE); }
  public void trace(String msg) { log.fine(msg); }
  public void message(String msg) { log.info(msg); }
  public void error(String msg, Throwable e) { log.log(Level.SEVERE, msg, e); }

  private final Logger log;
}
