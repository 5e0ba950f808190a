// Stand-in for the batch job module's service (javax.baja.batchJob): keeps the batch jobs
// submitted to it (as its children, each run on a thread of its own), makes temporary files under
// the station home and answers queries for the steps' runs.
package javax.baja.batchJob;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.IterableCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBatchJobService extends BAbstractService implements javax.baja.util.BIRestrictedComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBatchJobService.class);

  /** Puts the job under the service and starts it; returns the job. */
  public BBatchJob submitJob(BBatchJob job, Context cx) throws Exception
  {
    if (job.getParent() == null) add("job?", job);
    job.submit(cx);
    return job;
  }

  public BBatchJob[] getJobs() { return getChildren(BBatchJob.class); }

  /** A new, empty file with the extension under the station home's batchJob/temp folder. */
  public BIFile makeTempFile(String extension) throws Exception
  {
    String name = UUID.randomUUID() + (extension == null || extension.isEmpty() ? "" : "." + extension);
    return BFileSystem.INSTANCE.makeFile(new FilePath("^batchJob/temp/" + name));
  }

  public String getHostId() { return Sys.getHostId(); }
  public String getBajaHome() { return Sys.getNiagaraHome().getAbsolutePath(); }

  public JobQueryManager getJobQueryManager() { return new JobQueryManager(); }

  /** Finds the runs of steps among the service's jobs. */
  public class JobQueryManager
  {
    /** The runs of steps of the type whose details' property has the value. */
    public IterableCursor<BIJobStepSummary> listStepSummaries(Type stepType, String property, BValue value, BObject base)
    {
      List<BIJobStepSummary> found = new ArrayList<>();
      for (BBatchJob job : getJobs())
        for (BJobStage stage : job.getStages())
          for (BJobStep step : stage.getStepArray())
            if (step.getType().is(stepType))
              for (BJobStepDetails d : step.getJobStepDetails())
                if (d.getProperty(property) != null && value.equals(d.get(property))) found.add(new StepSummary(d));
      return new IterableCursor<BIJobStepSummary>()
      {
        int i = -1;
        public boolean next() { return ++i < found.size(); }
        public BIJobStepSummary get() { return found.get(i); }
        public void close() {}
      };
    }
  }

  /** The summary of one step's run: it leads to the run's details. */
  static class StepSummary implements BIJobStepSummary
  {
    StepSummary(BJobStepDetails details) { this.details = details; }
    public BJobStepDetails getStepDetails() { return details; }
    private final BJobStepDetails details;
  }
}
