// Stand-in for the framework's job service (javax.baja.job): the station service that jobs are put
// under while they run; made in the station's Services folder the first time a job is submitted.
package javax.baja.job;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BJobService extends BComponent implements javax.baja.util.BIRestrictedComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobService.class);

  public static synchronized BJobService getService()
  {
    try { return (BJobService)Sys.getService(TYPE); }
    catch (Exception e)
    {
      Object made = Sys.getStation().getServices().get("JobService");
      if (made instanceof BJobService) return (BJobService)made;
      BJobService s = new BJobService();
      Sys.getStation().getServices().add("JobService", s);
      return s;
    }
  }

  /** Starts the job under this station's job service; the job's ord. */
  public javax.baja.naming.BOrd submit(BJob job, javax.baja.sys.Context cx) { return job.submit(cx); }

  /** The jobs under the service. */
  public BJob[] getJobs() { return getChildren(BJob.class); }

  /** The host the service runs on: none here, the service is local. */
  public javax.baja.naming.BHost getHost() { return null; }
}
