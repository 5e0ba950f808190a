// Stand-in for the station's runtime diagnostics (com.tridium.nre.diagnostics): times a step and logs
// its duration to the "diagnostics" logger at FINE.
package com.tridium.nre.diagnostics;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class DiagnosticUtil
{
  private DiagnosticUtil() {}

  public static long nanoTime() { return System.nanoTime(); }

  /** Run the step, logging its duration at FINE. */
  public static void diagnoseIfLoggable(String step, Runnable r)
  {
    long start = startIfLoggable(step);
    r.run();
    complete(start, step, "");
  }

  /** The start time when timing of that step is logged, else 0. */
  public static long startIfLoggable(String step)
  {
    return log.isLoggable(Level.FINE) ? System.nanoTime() : 0L;
  }

  public static void complete(long start, String step) { complete(start, step, ""); }

  public static void complete(long start, String step, String detail)
  {
    if (start != 0L && log.isLoggable(Level.FINE))
      log.fine(step + " " + detail + ": " + (System.nanoTime() - start) / 1000 + " us");
  }

  /** Record a duration measured elsewhere (nanoseconds). */
  public static void completeDuration(long nanos, String step, String detail)
  {
    if (log.isLoggable(Level.FINE)) log.fine(step + " " + detail + ": " + nanos / 1000 + " us");
  }

  private static final Logger log = Logger.getLogger("diagnostics");
}
