// Stand-in for the framework's job log entry (javax.baja.job): one line of a job's log.
package javax.baja.job;

public class JobLogItem
{
  public static final int MESSAGE = 0;
  public static final int FAILED = 1;

  public JobLogItem(int id, String message, Throwable cause)
  {
    this.id = id;
    this.message = message;
    this.cause = cause;
  }

  public String toString() { return (id == FAILED ? "failed: " : "") + message + (cause == null ? "" : " (" + cause + ")"); }

  private final int id;
  private final String message;
  private final Throwable cause;
}
