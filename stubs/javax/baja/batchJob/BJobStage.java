// Stand-in for the batch job module's job stage (javax.baja.batchJob): a named part of a batch job
// that holds steps (in its "steps" folder) and runs them in order.
package javax.baja.batchJob;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BJobStage extends BComponent
{
  public static final Property stageName = newProperty(1, "", null);
  public String getStageName() { return getString(stageName); }

  public static final Property steps = newProperty(0, new BComponent(), null);
  public BComponent getSteps() { return (BComponent)get(steps); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobStage.class);

  protected BJobStage() {}
  protected BJobStage(String name) { setString(stageName, name, null); }

  public BBatchJob getJob()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BBatchJob) return (BBatchJob)p;
    return null;
  }

  /** Adds the step at the end (a step container's sub-steps in its place). */
  public void addStep(BJobStep step)
  {
    if (step instanceof BIJobStepContainer && ((BIJobStepContainer)step).getSubSteps() != null)
    {
      for (BJobStep s : ((BIJobStepContainer)step).getSubSteps()) addStep(s);
      return;
    }
    getSteps().add("step?", step);
  }

  public BJobStep[] getStepArray() { return getSteps().getChildren(BJobStep.class); }

  /** Runs the stage's steps; false if any failed. */
  public abstract boolean run(BBatchJobService svc, BatchJobOp op) throws Exception;

  /** Called once the whole job has run. */
  public void jobComplete(BatchJobOp op)
  {
    for (BJobStep s : getStepArray())
    {
      try { s.jobComplete(op); }
      catch (Exception e) { e.printStackTrace(); }
    }
  }
}
