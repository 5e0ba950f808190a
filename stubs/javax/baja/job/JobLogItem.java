// Stand-in for the framework's job log entry (javax.baja.job): one line of a job's log.
package javax.baja.job;

public class JobLogItem
{
  public static final int MESSAGE = 0;
  public static final int START = 1;
  public static final int FAILED = 2;
  public static final int SUCCESS = 3;

  public JobLogItem(int id, String message, Throwable cause)
  {
    this.id = id;
    this.message = message;
    this.cause = cause;
  }

  public int getId() { return id; }
  public String getIdString(javax.baja.sys.Context cx) { return id == START ? "start" : id == FAILED ? "failed" : id == SUCCESS ? "success" : "message"; }
  public javax.baja.sys.BAbsTime getTimestamp() { return timestamp; }
  public String getMessage(javax.baja.sys.Context cx) { return message; }
  /** The cause's stack trace, or null without a cause. */
  public String getDetails(javax.baja.sys.Context cx)
  {
    if (cause == null) return null;
    java.io.StringWriter w = new java.io.StringWriter();
    cause.printStackTrace(new java.io.PrintWriter(w));
    return w.toString();
  }

  /** The item as one line of text. */
  public String toString(javax.baja.sys.Context cx) { return toString(); }

  public String toString() { return (id == FAILED ? "failed: " : "") + message + (cause == null ? "" : " (" + cause + ")"); }

  private final javax.baja.sys.BAbsTime timestamp = javax.baja.sys.BAbsTime.now();
  private final int id;
  private final String message;
  private final Throwable cause;
}
