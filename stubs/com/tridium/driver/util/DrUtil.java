// Stand-in for the framework's driver utilities (com.tridium.driver.util).
package com.tridium.driver.util;

import javax.baja.sys.BComplex;
import javax.baja.sys.Type;

public class DrUtil
{
  /** Sleeps the calling thread for ms milliseconds; an interrupt ends the wait early. */
  public static void wait(int ms)
  {
    try { Thread.sleep(ms); }
    catch (InterruptedException e) { Thread.currentThread().interrupt(); }
  }

  /** Every descendant component of the root (not the root) that is of the class, depth first. */
  public static <T> T[] getDecendantsByClass(javax.baja.sys.BComponent root, Class<T> cls)
  {
    return com.tridium.util.CompUtil.getDescendants(root, cls);
  }

  /** The nearest ancestor of the type; null when there is none. */
  public static BComplex getParent(BComplex c, Type type)
  {
    for (BComplex p = c == null ? null : c.getParent(); p != null; p = p.getParent())
      if (p.getType().is(type)) return p;
    return null;
  }
}
