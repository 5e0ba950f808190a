// Stand-in for the framework's named logs (javax.baja.log), written over java.util.logging.
package javax.baja.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log
{
  public static Log getLog(String name) { return new Log(Logger.getLogger(name)); }
  /** Drops the named log's settings (the next getLog makes it anew): its level goes back to its parent's. */
  public static void deleteLog(String name) { Logger.getLogger(name).setLevel(null); }

  private Log(Logger logger) { this.logger = logger; }

  public String getLogName() { return logger.getName(); }
  /** The severity threshold, 0 (trace) to 3 (error); messages below it are not logged. */
  public int getSeverity()
  {
    Level l = logger.getLevel();
    if (l == null || l.intValue() <= Level.FINE.intValue()) return l == null ? 1 : 0;
    return l.intValue() <= Level.INFO.intValue() ? 1 : l.intValue() <= Level.WARNING.intValue() ? 2 : 3;
  }
  public void setSeverity(int severity)
  {
    logger.setLevel(severity <= 0 ? Level.FINE : severity == 1 ? Level.INFO : severity == 2 ? Level.WARNING : Level.SEVERE);
  }
  public boolean isTraceOn() { return logger.isLoggable(Level.FINE); }
  public void trace(String msg) { logger.fine(msg); }
  public void trace(String msg, Throwable t) { logger.log(Level.FINE, msg, t); }
  public void message(String msg) { logger.info(msg); }
  public void warning(String msg) { logger.warning(msg); }
  public void error(String msg) { logger.severe(msg); }
  public void error(String msg, Throwable t) { logger.log(Level.SEVERE, msg, t); }

  private final Logger logger;
}
