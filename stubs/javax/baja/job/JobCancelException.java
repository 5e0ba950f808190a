// Stand-in for the framework's jobs (javax.baja.job): thrown by a job's work when the job was cancelled.
package javax.baja.job;

public class JobCancelException extends RuntimeException
{
  public JobCancelException() { super("Job canceled"); }
  public JobCancelException(String message) { super(message); }
}
