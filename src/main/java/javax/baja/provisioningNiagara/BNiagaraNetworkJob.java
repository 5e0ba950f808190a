/*
 * Builds a device network job against the Niagara network service, optionally limited to named
 * stations, and splits its work into an "initial" network stage and a per-station
 * BForEachStationStage. Both stages are created lazily by initStages the first time either stage
 * accessor runs. Network-level steps go to the first stage and per-device steps to the second.
 * makeOp supplies the NiagaraNetworkJobOp that BForEachStationStage casts to. Station state is
 * read and written by station name wrapped as a BString.
 */
package javax.baja.provisioningNiagara;

import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;

import javax.baja.agent.AgentList;
import javax.baja.batchJob.BValueList;
import javax.baja.batchJob.BatchJobOp;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceNetworkJob;
import javax.baja.batchJob.driver.BNetworkJobStage;
import javax.baja.batchJob.driver.BNetworkJobStep;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraNetworkJob runs provisioning steps against the stations of the
 * Niagara network.
 *
 **/
public class BNiagaraNetworkJob
  extends BDeviceNetworkJob
{
  @Override
  public Type getType() { return TYPE; }
  /** The @com.tridium/javax.baja.provisioningNiagara.BNiagaraNetworkJob@ {@link Type}. */
  public static final Type TYPE = Sys.loadType(BNiagaraNetworkJob.class);

  public BNiagaraNetworkJob()
  {
    super(NIAGARA_NETWORK_ORD);
  }

  public BNiagaraNetworkJob(String stationName)
  {
    super(NIAGARA_NETWORK_ORD);
    // A single station name becomes a one-element list of devices to process.
    setDevicesToProcess(BValueList.make(BString.make(stationName)));
  }

  public BNiagaraNetworkJob(String[] stationNames)
  {
    super(NIAGARA_NETWORK_ORD);

    // Each name is wrapped as a BString, in the same order as the array.
    BString[] nameObjects = new BString[stationNames.length];
    for(int i = 0; i < nameObjects.length; i++)
      nameObjects[i] = BString.make(stationNames[i]);

    setDevicesToProcess(BValueList.make(nameObjects));
  }

  ////////////////////////////////////////////////////////////////
  // Operations
  ////////////////////////////////////////////////////////////////
  public BatchJobOp makeOp(Context cx)
  {
    return new NiagaraNetworkJobOp(cx);
  }

  /**
   * Which overload runs depends on the argument's static type: network steps go to the initial
   * stage, and device steps go to the per-station stage.
   */
  public void addStep(BNetworkJobStep step)
  {
    getInitialStage().addStep(step);
  }

  public void addStep(BDeviceJobStep step)
  {
    getForEachStationStage().addStep(step);
  }

  public BJobState getStationState(String stationName)
  {
    return getForEachStationStage().getDeviceState(BString.make(stationName));
  }

  public BNetworkJobStage getInitialStage()
  {
    initStages();
    return (BNetworkJobStage)getStage("initial");
  }

  public BForEachStationStage getForEachStationStage()
  {
    initStages();
    return (BForEachStationStage)getStage("forEachStation");
  }

  public void setStationState(String stationName, BJobState value)
  {
    getForEachStationStage().setDeviceState(BString.make(stationName), value);
  }

  protected void initStages()
  {
    // Only the initial stage is checked because both stages are added together, so repeated calls
    // add nothing.
    if(getStage("initial") == null)
    {
      addStage(new BNetworkJobStage("initial"));
      addStage(new BForEachStationStage());
    }
  }

  ////////////////////////////////////////////////////////////////
  // AgentList
  ////////////////////////////////////////////////////////////////

  @Override
  public AgentList getAgents(Context cx)
  {
    AgentList result = super.getAgents(cx);
    // The inherited agent list is kept except for the generic device network job view.
    result.remove("batchJob:DeviceNetworkJobView");
    return result;
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private static final BOrd NIAGARA_NETWORK_ORD = BOrd.make("service:niagaraDriver:NiagaraNetwork");
}
