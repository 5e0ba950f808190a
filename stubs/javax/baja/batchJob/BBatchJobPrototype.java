// Stand-in for the batch job module's job prototype (javax.baja.batchJob): a saved batch job (its
// "jobPrototype") to submit again and again.
package javax.baja.batchJob;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBatchJobPrototype extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBatchJobPrototype.class);

  /** The saved job: the prototype's child batch job. */
  public BBatchJob getJobPrototype()
  {
    if (get("jobPrototype") instanceof BBatchJob) return (BBatchJob)get("jobPrototype");
    BBatchJob[] jobs = getChildren(BBatchJob.class);
    return jobs.length == 0 ? null : jobs[0];
  }

  public BBatchJob submit() throws Exception { return submit(null); }

  /** Submits a copy of the saved job to the batch job service. */
  public BBatchJob submit(javax.baja.sys.Context cx) throws Exception
  {
    BBatchJob job = (BBatchJob)getJobPrototype().newCopy();
    return ((BBatchJobService)Sys.getService(BBatchJobService.TYPE)).submitJob(job, cx);
  }
}
