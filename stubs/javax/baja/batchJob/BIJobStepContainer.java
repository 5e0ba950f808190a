// Stand-in for the batch job module's step container (javax.baja.batchJob): a step that stands for
// several steps; a stage given one adds its sub-steps in its place.
package javax.baja.batchJob;

import java.util.List;

public interface BIJobStepContainer
{
  List<BJobStep> getSubSteps();
}
