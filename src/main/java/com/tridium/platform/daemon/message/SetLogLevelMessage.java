/*
 * Sets one logger's level on the daemon, either as a daemon log level ordinal or as a Java Level
 * name, and can ask the daemon to save it.
 */
package com.tridium.platform.daemon.message;

import com.tridium.platform.daemon.BDaemonLogLevel;

import java.util.logging.Level;

/**
 * SetLogLevelMessage is a daemon message to set
 * the loggers log level.
 *
 */
public class SetLogLevelMessage extends DaemonMessage
{
  public SetLogLevelMessage(String logName, BDaemonLogLevel logLevel, boolean save)
  {
    this.logName = logName;
    this.logLevelOrdinal = logLevel.getOrdinal();
    // A null Java level makes getMessageString send the ordinal instead.
    this.javaLogLevel = null;
    this.save = save;
  }
  
  // Allow setting a raw Java logging level

  public SetLogLevelMessage(String logName,Level level, boolean save)
  {
    this.logName = logName;
    this.javaLogLevel = level;
    // -1 marks the ordinal as unused, because the non-null Java level takes precedence.
    this.logLevelOrdinal = -1;
    this.save = save;
  }

  public String getMessageString()
  {
    // Logger foo at Level.FINE with save true gives logfilter/set?foo=FINE&save=true; the logger
    // name is not URL encoded.
    if (javaLogLevel!=null)
      return "logfilter/set?" + logName + "=" + javaLogLevel.getName() + (save ? "&save=true" : "");
    else
      return "logfilter/set?" + logName + "=" + logLevelOrdinal + (save ? "&save=true" : "");
  }

  public boolean isStateChangeMessage()
  {
    return true;
  }

  private int logLevelOrdinal = -1;
  private Level javaLogLevel = null;
  private boolean save = false;
  private String logName;
}
