// Stand-in for the framework utilities (javax.baja.util): a worker component whose work runs on a
// pool of up to maxThreads threads.
package javax.baja.util;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BThreadPoolWorker
  extends BWorker
{
  public static final Property maxThreads = newProperty(0, 1, null);
  public int getMaxThreads() { return getInt(maxThreads); }
  public void setMaxThreads(int v) { setInt(maxThreads, v, null); }

  public BThreadPoolWorker() {}
  public BThreadPoolWorker(int maxThreads) { setInt(BThreadPoolWorker.maxThreads, maxThreads, null); }

  /** Starts the pool's worker, if it has one. */
  protected void startWorker() { Worker w = getWorker(); if (w != null) w.start(getWorkerThreadName()); }
  protected void stopWorker() { Worker w = getWorker(); if (w != null) w.stop(); }

  /** The name of the pool's threads. */
  protected String getWorkerThreadName() { return "ThreadPool:" + getName(); }

  public void spy(SpyWriter out) throws Exception
  {
    Worker w = getWorker();
    out.prop("maxThreads", getMaxThreads());
    out.prop("worker", w == null ? "none" : w.isAlive() ? "alive" : "stopped");
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BThreadPoolWorker.class);
}
