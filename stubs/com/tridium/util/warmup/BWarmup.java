// Stand-in for the station's warmup task (com.tridium.util.warmup.BWarmup): an agent of a warmup
// config that loads things ahead of the first user (runWarmup); user activity stops the warmup
// running on its thread.
package com.tridium.util.warmup;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BWarmup
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWarmup.class);

  /** Run the warmup on the current thread (until the thread is interrupted). */
  public void run()
    throws Exception
  {
    thread = Thread.currentThread();
    try { runWarmup(); }
    finally { thread = null; }
  }

  public abstract void runWarmup() throws Exception;

  /** The user is active: stop the warmup running now, if any. */
  public void userActivity()
  {
    Thread t = thread;
    if (t != null) t.interrupt();
  }

  /** Whether the warmup sits under (in the warmup config of) the station's service of that type. */
  public static boolean isMainWarmup(Type serviceType, BWarmup warmup)
  {
    for (BComplex p = warmup.getParent(); p != null; p = p.getParent())
      if (p.getType().is(serviceType)) return true;
    return false;
  }

  private volatile Thread thread;
}
