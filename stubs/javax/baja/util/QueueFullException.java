// Stand-in for the framework utilities (javax.baja.util): thrown when an item can't be put on a full queue.
package javax.baja.util;

public class QueueFullException extends RuntimeException
{
  public QueueFullException() {}
  public QueueFullException(String message) { super(message); }
}
