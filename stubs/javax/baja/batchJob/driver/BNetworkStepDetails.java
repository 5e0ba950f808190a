// Stand-in for the batch job module's network step details (javax.baja.batchJob.driver): the run
// of a step on the job's whole network.
package javax.baja.batchJob.driver;

import javax.baja.batchJob.BJobStepDetails;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNetworkStepDetails extends BJobStepDetails
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNetworkStepDetails.class);

  public BNetworkStepDetails() {}
  public BNetworkStepDetails(BNetworkJobStep step) { setStep(step); }
}
