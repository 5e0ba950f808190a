// Stand-in for the batch job module's step summary (javax.baja.batchJob): what the job query
// manager lists for one step run on one device.
package javax.baja.batchJob;

public interface BIJobStepSummary
{
  /** The details of the step's run that the summary stands for. */
  BJobStepDetails getStepDetails();
}
