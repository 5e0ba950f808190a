// Stand-in for the framework's logging setup (com.tridium.logging.LogSettings): logger levels
// kept as "<logger>.level" properties and applied to java.util.logging.
package com.tridium.logging;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogSettings
{
  /** Set the level of the named logger in these settings. */
  public void setLogLevel(String loggerName, Level level)
  {
    props.setProperty(loggerName + ".level", level.getName());
  }

  /** The settings as properties. */
  public Properties getRawProperties()
  {
    return props;
  }

  /** Apply the "<logger>.level" properties to their loggers. */
  public static void reload(Properties props)
  {
    for (String key : props.stringPropertyNames())
    {
      if (!key.endsWith(".level")) continue;
      Logger logger = Logger.getLogger(key.substring(0, key.length() - ".level".length()));
      logger.setLevel(Level.parse(props.getProperty(key)));
      LOGGERS.add(logger);  // a logger only weakly held would lose its level
    }
  }

  private static final java.util.Set<Logger> LOGGERS = java.util.concurrent.ConcurrentHashMap.newKeySet();

  private final Properties props = new Properties();
}
