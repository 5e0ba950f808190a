// Stand-in for the basic driver framework's worker (com.tridium.basicdriver.util): a component that
// runs posted work on its own thread, one piece after the other.
package com.tridium.basicdriver.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBasicWorker extends BComponent
{
  /** Runs the work on the worker's thread, after the work posted before it. */
  public void post(Runnable work) { EXEC.execute(work); }

  private final java.util.concurrent.ExecutorService EXEC = java.util.concurrent.Executors.newSingleThreadExecutor(r ->
  {
    Thread t = new Thread(r, "BasicWorker");
    t.setDaemon(true);
    return t;
  });

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicWorker.class);
}
