// Stand-in for the LonWorks driver framework's network management helpers (com.tridium.lonworks.util).
package com.tridium.lonworks.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.baja.lonworks.BLonNetwork;
import javax.baja.sys.BComplex;

public final class NmUtil
{
  private NmUtil() {}

  /** Sleeps for the time (an interrupt ends it early). */
  public static void wait(int millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }

  /** The time of day, to the millisecond. */
  public static String timeStamp() { return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()); }

  /** The network the component is under. */
  public static BLonNetwork getLonNetwork(BComplex c)
  {
    for (BComplex p = c; p != null; p = p.getParent())
      if (p instanceof BLonNetwork) return (BLonNetwork)p;
    return null;
  }
}

