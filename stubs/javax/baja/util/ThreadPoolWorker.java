// Stand-in for the framework utilities (javax.baja.util): a worker for a queue of work; here one
// thread runs the queued work in order.
package javax.baja.util;

public class ThreadPoolWorker
  extends Worker
{
  public ThreadPoolWorker(Queue queue) { super(queue); }
}
