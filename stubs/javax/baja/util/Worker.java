// Stand-in for the framework utilities (javax.baja.util): a thread that runs the Runnables put on its
// Queue, one after the other.
package javax.baja.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Worker
{
  /** Where a worker takes its work from. */
  public interface ITodo
  {
    /** The next work, waiting up to the timeout (ms); null when none came. */
    Runnable todo(int timeout) throws InterruptedException;
  }

  public Worker(Queue queue) { this((ITodo)queue); }
  public Worker(ITodo todo) { this.todo = todo; }

  /** Called on the worker's thread as it starts, and as it stops. */
  protected void threadStarted() {}
  protected void threadStopped() {}

  public void start(ThreadGroup group, String name) { start(name); }

  public synchronized void start(String name)
  {
    if (thread != null) return;
    thread = new Thread(this::loop, name);
    thread.setDaemon(true);
    thread.start();
  }

  public synchronized void stop()
  {
    if (thread == null) return;
    thread.interrupt();
    thread = null;
  }

  public void spy(javax.baja.spy.SpyWriter out) { out.w("worker alive=" + isAlive()); }

  public boolean isAlive() { Thread t = thread; return t != null && t.isAlive(); }
  /** True between start() and stop(). */
  public boolean isRunning() { return thread != null; }

  private void loop()
  {
    Thread me = Thread.currentThread();
    threadStarted();
    try
    {
      while (thread == me)
      {
        try
        {
          Runnable job = todo.todo(1000);
          if (job != null) job.run();
        }
        catch (InterruptedException e) { return; }
        catch (Throwable e) { Logger.getLogger("sys.worker").log(Level.SEVERE, "worker job failed", e); }
      }
    }
    finally { threadStopped(); }
  }

  private final ITodo todo;
  private volatile Thread thread;
}
