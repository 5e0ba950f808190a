// Stand-in for the batch job module's device job prototype (javax.baja.batchJob.driver): a saved
// device network job.
package javax.baja.batchJob.driver;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDeviceJobPrototype extends javax.baja.batchJob.BBatchJobPrototype
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceJobPrototype.class);
}
