// Stand-in for the framework utilities (javax.baja.util): executors on named daemon threads that
// end when idle for the keep-alive time.
package javax.baja.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ExecutorUtil
{
  private ExecutorUtil() {}

  /** One background thread of the name, running tasks in order. */
  public static ExecutorService newSingleThreadBackgroundExecutor(String name, long keepAlive, TimeUnit unit)
  {
    ThreadPoolExecutor e = new ThreadPoolExecutor(1, 1, keepAlive, unit, new LinkedBlockingQueue<>(), daemon(name));
    e.allowCoreThreadTimeOut(true);
    return e;
  }

  /** One background thread of the name that also runs delayed and periodic tasks. */
  public static ScheduledExecutorService newSingleThreadBackgroundScheduledExecutor(String name, long keepAlive, TimeUnit unit)
  {
    ScheduledThreadPoolExecutor e = new ScheduledThreadPoolExecutor(1, daemon(name));
    e.setKeepAliveTime(keepAlive, unit);
    e.allowCoreThreadTimeOut(true);
    return e;
  }

  /** Stop the executor: running tasks get a second to end, then are interrupted. */
  public static void shutdown(ExecutorService executor)
  {
    executor.shutdown();
    try { if (!executor.awaitTermination(1, TimeUnit.SECONDS)) executor.shutdownNow(); }
    catch (InterruptedException e) { executor.shutdownNow(); Thread.currentThread().interrupt(); }
  }

  private static ThreadFactory daemon(String name)
  {
    return r -> { Thread t = new Thread(r, name); t.setDaemon(true); return t; };
  }
}
