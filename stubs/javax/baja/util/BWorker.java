// Stand-in for the framework utilities (javax.baja.util): a component that owns a Worker while it
// runs; started() starts it, stopped() stops it, postAsync() queues work on it.
package javax.baja.util;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BWorker
  extends BComponent
{
  /** The worker running the posted work; null when not running. */
  public abstract Worker getWorker();

  /** Starts the thread of getWorker() (named after this component). */
  protected void startWorker()
  {
    Worker w = getWorker();
    if (w != null) w.start(getName() == null ? getType().getTypeName() : getName());
  }

  /** Stops the thread of getWorker(). */
  protected void stopWorker()
  {
    Worker w = getWorker();
    if (w != null) w.stop();
  }

  public void started() throws Exception { startWorker(); }
  public void stopped() throws Exception { stopWorker(); }

  /** Queue the work on the worker. */
  public IFuture postAsync(Runnable r)
  {
    throw new NotRunningException();
  }

  public void spy(SpyWriter out) throws Exception
  {
    Worker w = getWorker();
    out.prop("worker", w == null ? "none" : w.isAlive() ? "alive" : "stopped");
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWorker.class);
}
