/*
 * Turns on the bootstrap connection for each station device passed to the step, and restores it
 * later. Each station it enables is recorded in a set stored as an attribute on the job operation.
 * When the job ends, jobComplete turns bootstrap off again on exactly those stations and removes
 * the attribute. The set lives on the job op, not in fields of the step, so doRun and jobComplete
 * share it. Every device is cast to BNiagaraStation.
 */
package com.tridium.provisioningNiagara.bootstrap;

import com.tridium.batchJob.driver.BIPrivilegedDeviceJobStep;
import com.tridium.nd.BNiagaraStation;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.BatchJobOp;
import javax.baja.batchJob.driver.BNetworkJobStep;
import javax.baja.batchJob.driver.BNetworkStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enable "Bootstrap Connection" on stations in the list of devices to discover.
 * The list of devices to be discovered is passed in by the caller of
 * this step.
 */
@NiagaraType
public class BEnableBootstrapStep extends BNetworkJobStep
      implements BIPrivilegedDeviceJobStep
{
/*-
class BEnableBootstrapStep
{
  properties
  {
  }
}
-*/

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BEnableBootstrapStep.class);
  
  public BEnableBootstrapStep()
  {
    logger.finest("BDiscoverDevicesStep() called");
  }
  
 /**
  * Bootstrap is switched on before the station is added to the set, and a success message is
  * reported per station. The overall step success is reported once after the loop, so an empty
  * device array reports only that.
  */
 @Override
  protected void doRun(BBatchJobService service, BNetworkStepDetails details, BDeviceNetwork network, BDevice[] devices,
        DeviceNetworkJobOp jobOp)
  {
    logger.finest(()->"Entering doRun()");

    for (BDevice d : devices)
    {
      BNiagaraStation station = (BNiagaraStation)d;
      station.setBootstrap(true);
      // Every call after the first returns the same set. Because it is a HashSet, a device listed
      // twice is recorded once.
      Set<BNiagaraStation> stations = getBootstrappedStationList(jobOp);
      stations.add(station);
      logger.info(() -> lexValue("bootstrapEnabled",(Object)station.getStationName()));
      details.vaSuccess(lexKey("bootstrapEnabled"), station.getStationName());
    }
    details.success();
    
    logger.finest(()->"Exiting doRun()");
  }

  /**
   * Returns the set stored under the job-op key. If none exists yet, it creates and stores an
   * empty HashSet, so later calls in the same job op share it.
   */
  private Set<BNiagaraStation> getBootstrappedStationList(BatchJobOp jobOp)
  {
    @SuppressWarnings("unchecked")
    Set<BNiagaraStation> stations = (Set<BNiagaraStation>)jobOp.getAttribute(BOOTSTRAPPED_STATIONS_KEY);
    if( stations == null )
    {
      stations = new HashSet<BNiagaraStation>();
      jobOp.setAttribute(BOOTSTRAPPED_STATIONS_KEY, stations);
    }
    return stations;
  }
  
  /**
   * If doRun never recorded a station, the lookup creates an empty set and the loop does nothing.
   * Removing the attribute afterwards means a repeat call starts from a fresh empty set.
   */
  public void jobComplete(BatchJobOp jobOp)
  {
    for( BNiagaraStation station : getBootstrappedStationList(jobOp) )
    {
      logger.info(() -> lexValue("bootstrapDisabled",(Object)station.getStationName()));
      station.setBootstrap(false);
    }
    jobOp.removeAttribute(BOOTSTRAPPED_STATIONS_KEY);
  }

  private static final String BOOTSTRAPPED_STATIONS_KEY = "bootstrappedStations";
  
  private static final Logger logger = Logger.getLogger(BEnableBootstrapStep.class.getPackage().getName());
}
