/*
 * Frozen enum of daemon log levels in rising order trace, message, warning and error (ordinals 0
 * to 3), with message as the default.
 */
package com.tridium.platform.daemon;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDaemonLogLevel defines the log levels trace, message, warning and error.
 */
public final class BDaemonLogLevel
  extends BFrozenEnum
{
  public static final int TRACE   = 0;
  public static final int MESSAGE = 1;
  public static final int WARNING = 2;
  public static final int ERROR   = 3;

  public static final BDaemonLogLevel trace   = new BDaemonLogLevel(TRACE);
  public static final BDaemonLogLevel message = new BDaemonLogLevel(MESSAGE);
  public static final BDaemonLogLevel warning = new BDaemonLogLevel(WARNING);
  public static final BDaemonLogLevel error   = new BDaemonLogLevel(ERROR);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonLogLevel.class);

  public static BDaemonLogLevel make(int ordinal)
  {
    // Looks up through the range of trace, which every instance shares, so 3 gives error.
    return (BDaemonLogLevel)trace.getRange().get(ordinal);
  }

  public static BDaemonLogLevel make(String tag)
  {
    return (BDaemonLogLevel)trace.getRange().get(tag);
  }

  private BDaemonLogLevel(int ordinal) { super(ordinal); }

  /**
   * The default is message, not the lowest level, so trace output is off unless chosen.
   */
  public static final BDaemonLogLevel DEFAULT = message;
}
