// Stand-in for the framework utilities (javax.baja.util): a worker for a queue of work; here one
// thread runs the queued work in order.
package javax.baja.util;

public class ThreadPoolWorker
  extends Worker
{
  public ThreadPoolWorker(Queue queue) { super(queue); }
  public ThreadPoolWorker(Worker.ITodo todo) { super(todo); }

  /** The most threads that may run the work at once (one here). */
  public void setMaxThreads(int max) { this.maxThreads = max; }
  public int getMaxThreads() { return maxThreads; }
  private int maxThreads = 1;
}
