package com.tridium.kitControl;

import java.util.function.BooleanSupplier;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;

/** Test helpers: blocks go under the running stand-in station, as the start program adds them. */
public final class Kit
{
  private Kit() {}

  public static <T extends BComponent> T add(T c)
  {
    synchronized (Sys.LOCK) { Sys.getStation().add("kit" + (++count), c); }
    return c;
  }

  public static BStatusNumeric num(double v) { return new BStatusNumeric(v, BStatus.ok); }

  public static BStatusBoolean bool(boolean v) { return new BStatusBoolean(v, BStatus.ok); }

  /** Waits up to ms for the condition, checked under the station lock while timers run. */
  public static boolean waitFor(long ms, BooleanSupplier condition) throws InterruptedException
  {
    long end = System.currentTimeMillis() + ms;
    while (true)
    {
      synchronized (Sys.LOCK) { if (condition.getAsBoolean()) return true; }
      if (System.currentTimeMillis() > end) return false;
      Thread.sleep(20);
    }
  }

  private static int count;
}
