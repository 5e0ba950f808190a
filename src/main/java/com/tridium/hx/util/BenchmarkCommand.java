package com.tridium.hx.util;

import com.tridium.nre.diagnostics.DiagnosticUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.hx.Command;
import javax.baja.hx.HxOp;

/**
 * A simple command for measuring document load times.
 * <p>
 * Active when diagnostics.hx.loadTime is loggable at FINE. It injects
 * the appropriate js to the page to measure load time, and the reported
 * timings are recorded as diagnostic durations.
 *
 */
public class BenchmarkCommand extends Command
{
  /**
   * Null passed to super; the command id is read through getId when the invoke code is built.
   */
  public BenchmarkCommand()
  {
    super(null);
  }
  
  @Override
  public String getInvokeCode(HxOp op)
  {
    StringBuilder b = new StringBuilder();
    // The id lets the page post the measured time back to this command.
    b.append("hx.loadTime(\"").append(getId()).append("\");");
    return b.toString();
  }

  @Override
  public void handle(HxOp op)
    throws Exception
  {
    // Expects whole milliseconds; a missing or non-numeric value makes parseLong throw.
    String loadTime = op.getFormValue("loadTime");
    if (LOAD_TIME_LOG.isLoggable(Level.FINER)) LOAD_TIME_LOG.finer(loadTime + "ms " + op.getOrd());
    // Converts milliseconds to nanoseconds, e.g. 250 ms becomes 250000000.
    DiagnosticUtil.completeDuration(Long.parseLong(loadTime) * 1000000, "hx.loadTime", "" + op.getOrd());
  }

  /**
   * FINE switches the measurement on, while the per-request log line needs FINER.
   */
  public static boolean isActive()
  {
    return LOAD_TIME_LOG.isLoggable(Level.FINE);
  }


  public static final Logger LOAD_TIME_LOG = Logger.getLogger("diagnostics.hx.loadTime");
}
