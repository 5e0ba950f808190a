// Stand-in for the metering-bus driver's toolkit (com.tridium.mbus.utils): the driver's lexicon,
// its log, and trace and error reporting to that log.
package com.tridium.mbus.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.util.Lexicon;

public final class MbusToolkit
{
  private MbusToolkit() {}

  public static final Lexicon lex = Lexicon.make("mbus");

  public static String getText(String key) { return lex.getText(key); }

  public static Logger getLogger() { return LOG; }

  public static boolean isTraceOn() { return LOG.isLoggable(Level.FINE); }

  public static void trace(String msg) { LOG.fine(msg); }
  public static void trace(String msg, Throwable t) { LOG.log(Level.FINE, msg, t); }

  public static void error(String msg) { LOG.severe(msg); }

  public static void error(String msg, Throwable e) { LOG.log(Level.SEVERE, msg, e); }

  private static final Logger LOG = Logger.getLogger("mbus");
}
