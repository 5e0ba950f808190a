// Stand-in for the batch job module's job step (javax.baja.batchJob): one piece of work of a stage
// of a batch job; the stage runs it (on its network, or on each device) and keeps its details.
package javax.baja.batchJob;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public abstract class BJobStep extends BComponent
{
  /** The type of the workbench factory that made the step. */
  public static final Property factoryType = newProperty(1, BTypeSpec.NULL, null);
  public BTypeSpec getFactoryType() { return (BTypeSpec)get(factoryType); }
  public void setFactoryType(BTypeSpec v) { set(factoryType, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobStep.class);

  public BJobStage getStage()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BJobStage) return (BJobStage)p;
    return null;
  }

  public BBatchJob getJob() { BJobStage s = getStage(); return s == null ? null : s.getJob(); }

  /** The details of the step's runs so far. */
  public BJobStepDetails[] getJobStepDetails() { return getChildren(BJobStepDetails.class); }

  /** Whether the step's job was asked to cancel. */
  public boolean isCanceled()
  {
    BBatchJob job = getJob();
    return job != null && (job.getJobState() == javax.baja.job.BJobState.canceling || job.getJobState() == javax.baja.job.BJobState.canceled);
  }

  /** Throws a JobCancelException when the job was asked to cancel. */
  public void checkCanceled() { BBatchJob job = getJob(); if (job != null) job.checkCanceled(); }

  /** Called with the job's target before the job runs (a file may be brought to the station here). */
  public void prepareStep(javax.baja.sys.BObject target) throws Exception {}

  /** Called once the whole job has run. */
  public void jobComplete(BatchJobOp op) {}

  /** The key of the step's lexicon text: "<TypeName>.<suffix>". */
  protected String lexKey(String suffix) { return getType().getTypeName() + "." + suffix; }
  /** The step's lexicon text of lexKey(suffix). */
  protected String lexValue(String suffix, Object... args) { return BJobStepDetails.text(getLexicon(), lexKey(suffix), args); }

  public String toString(Context cx) { return getType().getTypeName(); }
}
