// Stand-in for the framework utilities (javax.baja.util): a thread that runs the Runnables put on its
// Queue, one after the other.
package javax.baja.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Worker
{
  public Worker(Queue queue) { this.queue = queue; }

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
    while (thread == me)
    {
      try
      {
        Object job = queue.dequeue(1000);
        if (job instanceof Runnable) ((Runnable)job).run();
      }
      catch (InterruptedException e) { return; }
      catch (Throwable e) { Logger.getLogger("sys.worker").log(Level.SEVERE, "worker job failed", e); }
    }
  }

  private final Queue queue;
  private volatile Thread thread;
}
