// Stand-in for the batch job module's device step details (javax.baja.batchJob.driver): the run
// of a step on one device of the job, named by the device's batch id.
package javax.baja.batchJob.driver;

import javax.baja.batchJob.BJobStepDetails;
import javax.baja.driver.BDevice;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDeviceStepDetails extends BJobStepDetails
{
  public static final Property deviceId = newProperty(1, BString.DEFAULT, null);
  public BSimple getDeviceId() { return (BSimple)get(deviceId); }

  public static final Property deviceDisplayName = newProperty(1, "", null);
  public String getDeviceDisplayName() { return getString(deviceDisplayName); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceStepDetails.class);

  public BDeviceStepDetails() {}

  public BDeviceStepDetails(BDevice device, BDeviceJobStep step)
  {
    this.device = device;
    setStep(step);
    BSimple id = device.getNetwork() == null ? BString.make(device.getName()) : BNetworkBatchAgent.forNetwork(device.getNetwork()).getBatchDeviceId(device);
    set(deviceId, id, null);
    setString(deviceDisplayName, device.getDisplayName(null), null);
  }

  /** The device the step ran on. */
  public BDevice getDevice() { return device; }

  public String getSubject() { return super.getSubject() + " on " + getDeviceId(); }

  public String toString(Context cx) { return getSubject(); }

  private transient BDevice device;
}
