/*
 * Holds a timeout and how much of it is left, keeping the amount left within zero to the timeout.
 */
package com.tridium.workbench.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BTimeoutMeter shows how much of a timeout is left.
 */
public class BTimeoutMeter
  extends BWidget
{
  public BTimeoutMeter() { this(0); }

  public BTimeoutMeter(double timeout)
  {
    this.timeout = timeout;
    this.current = timeout;
  }

  public double getTimeout() { return timeout; }
  public double getCurrent() { return current; }
  /**
   * Clamped into the range: with a timeout of 30, setCurrent(45) stores 30 and setCurrent(-5)
   * stores 0.
   */
  public void setCurrent(double current) { this.current = Math.max(0, Math.min(timeout, current)); }

  /**
   * The casts to long drop fractions, so 12.7 left of 30 reads "TimeoutMeter 12/30".
   */
  @Override
  public String describe() { return "TimeoutMeter " + (long)current + "/" + (long)timeout; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeoutMeter.class);

  final double timeout;
  double current;
}
