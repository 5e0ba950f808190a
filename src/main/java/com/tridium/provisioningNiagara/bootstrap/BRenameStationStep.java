/*
 * Renames the one station found on a device's platform so its name matches the name of the local
 * proxy station. doRun opens a ProvisioningConnectionUtil in try-with-resources, so it is closed
 * when doRun leaves the block. doRun asks the util for the remote station list and passes it to
 * getRemoteStation, which accepts exactly one station and otherwise records a failure on the step
 * details. Each outcome, success or failure, is logged and reported through lexicon keys on the
 * details.
 */
package com.tridium.provisioningNiagara.bootstrap;

import com.tridium.batchJob.driver.BIPrivilegedDeviceJobStep;
import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;

import java.util.Collections;
import java.util.Set;
import java.util.logging.Logger;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.job.BJobState;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.platform.RemoteStation;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Get connected via bootstrap connection, and rename the station on the platform
 * to match the proxy station name.
 *
 */
@NiagaraType
public class BRenameStationStep extends BDeviceJobStep
  implements BIPrivilegedDeviceJobStep
{
/*-
class BRenameStationStep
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

  public static final Type TYPE = Sys.loadType(BRenameStationStep.class);
  
  public BRenameStationStep()
  {
    logger.finest("BRenameStationStep() called");
  }
  
  @Override
  protected void doRun( BBatchJobService svc, BDeviceStepDetails details, BDevice d, DeviceNetworkJobOp op )
    throws Exception
  {
    logger.finest(()->String.format("Entering doRun(), device = %s", d.getName()));
    // The step expects a BNiagaraStation device; any other BDevice causes a ClassCastException
    // here, before any connection is opened.
    BNiagaraStation station = (BNiagaraStation)d;
    
    try (ProvisioningConnectionUtil util = new ProvisioningConnectionUtil(station, details))
    {
    
      RemoteStation[] remoteStations = util.getRemoteStationList();
      RemoteStation remoteStation = getRemoteStation(remoteStations, details, station);

      // A null result means getRemoteStation has already marked the details failed and completed
      // them, so doRun just closes the connection and returns normally.
      if(remoteStation != null)
      {
        String remoteStationName = remoteStation.getName();
        String proxyStationName = station.getName();
        // Matching names are still reported as a success, with the renameNotNeeded message, rather
        // than skipped silently.
        if (!remoteStationName.equals(proxyStationName))
        {
          logger.fine(()->String.format("Renaming remote station %s to %s", remoteStation.getName(), proxyStationName));
          remoteStation.rename(proxyStationName, null);
          logger.info(() -> lexValue("stationRenamed",(Object)remoteStationName, proxyStationName));
          details.vaSuccess(lexKey("stationRenamed"), remoteStationName, proxyStationName);
        }
        else
        {
          logger.info(() -> lexValue("renameNotNeeded",(Object)proxyStationName));
          details.vaSuccess(lexKey("renameNotNeeded"), proxyStationName);
        }
      }
    }
    logger.finest("Exiting doRun()");
  }

  private RemoteStation getRemoteStation(RemoteStation[] remoteStations, BDeviceStepDetails details,
    BNiagaraStation station) throws Exception
  {
    RemoteStation remoteStation = null;
    // A null or empty list fails the step, since there is no station to rename.
    if( remoteStations == null || remoteStations.length < 1 )
    {
      logger.info(() -> lexValue("noStations",(Object)station.getStationName()) );
      details.vaFailed(lexKey("noStations"), station.getStationName());
      details.complete(BJobState.failed);
    }
    else
    {
      // With two or more stations there is no way to choose which one to rename, so the step fails
      // instead of picking one.
      if(remoteStations.length>1)
      {
        logger.info(() -> lexValue("tooManyStations",(Object)station.getStationName()));
        details.vaFailed(lexKey("tooManyStations"), station.getStationName());
        details.complete(BJobState.failed);
      }
      else
      {
        remoteStation = remoteStations[0];
      }
    }
    // This check also runs after either failure above, so those cases add an unableToConnect
    // failure and a second complete call as well.
    if(remoteStation == null)
    {
      logger.info(() -> lexValue("unableToConnect",(Object)station.getStationName()));
      details.vaFailed(lexKey("unableToConnect"), station.getStationName());
      details.complete(BJobState.failed);
    }
    return remoteStation;
  }

  @Override
  public Set<BDevice> getParallelExecutionConflicts(BBatchJobService svc, BDevice d, Set<BDevice> pending, DeviceNetworkJobOp op)
  {
    // The returned set holds only the device passed in, so this step names no other device as a
    // parallel-execution conflict.
    return Collections.singleton(d);
  }

  private static final Logger logger = Logger.getLogger(BRenameStationStep.class.getPackage().getName());
}
