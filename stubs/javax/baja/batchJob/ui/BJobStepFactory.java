// Stand-in for the batch job module's step factory (javax.baja.batchJob.ui): a workbench agent that
// makes a job step for a stage of a batch job (usually through a dialog); the job builder offers
// the factories valid for its stage and target.
package javax.baja.batchJob.ui;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.sys.BObject;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public abstract class BJobStepFactory extends BSingleton
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobStepFactory.class);

  /** Makes the step (null when the user cancels). */
  public abstract BJobStep makeStep(BWidget owner, BBatchJob currentBatchJob, BObject jobTarget, BObject factoryArg, Context cx) throws Exception;

  public BJobStep makeStep(BWidget owner, BBatchJob currentBatchJob, BObject jobTarget, Context cx) throws Exception
  {
    return makeStep(owner, currentBatchJob, jobTarget, null, cx);
  }

  /** The types of the stages the factory's steps go in. */
  public Type[] getStageTypes() { return new Type[0]; }

  /** True when the factory makes steps for a stage of the type. */
  public boolean isValidFor(BBatchJob currentBatchJob, BObject jobTarget, Type stageType, BObject factoryArg) throws Exception
  {
    for (Type t : getStageTypes()) if (stageType.is(t)) return true;
    return false;
  }

  public String getDescription(Context cx) { return getType().getDisplayName(cx); }

  public String toString(Context cx) { return getDescription(cx); }
}
