package com.tridium.provisioningNiagara.bootstrap;

import com.tridium.fox.sys.BLearnStation;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BStationDiscoveryJob;

import java.util.Arrays;
import java.util.Collection;
import java.util.logging.Logger;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BNetworkStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.job.BJobState;
import javax.baja.job.JobCancelException;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BComponentEventMask;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraNetworkDiscoveryStep
 */
@NiagaraType
@NiagaraProperty(
  name = "useHostname",
  type = "boolean",
  defaultValue = "false")
public class BNiagaraNetworkDiscoveryStep
  extends BAbstractDiscoveryStep
{
/*-
class BNiagaraNetworkDiscoveryStep
{
  properties
  {
    useHostname : boolean
  }
}
-*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.provisioningNiagara.bootstrap.BNiagaraNetworkDiscoveryStep(3875147614)1.0$ @*/

////////////////////////////////////////////////////////////////
// Property "useHostname"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code useHostname} property.
   * @see #getUseHostname
   * @see #setUseHostname
   */
  public static final Property useHostname = newProperty(0, false, null);
  
  /**
   * Get the {@code useHostname} property.
   * @see #useHostname
   */
  public boolean getUseHostname() { return getBoolean(useHostname); }
  
  /**
   * Set the {@code useHostname} property.
   * @see #useHostname
   */
  public void setUseHostname(boolean v) { setBoolean(useHostname, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraNetworkDiscoveryStep.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  @Override
  protected void doRun( BBatchJobService svc,
                        BNetworkStepDetails details,
                        BDeviceNetwork nw,
                        BDevice[] d,
                        DeviceNetworkJobOp op )
  {
    // This is the network on which to perform provisioning.
    BNiagaraNetwork network = (BNiagaraNetwork)nw;

    logger.fine("Running Station Discovery Job");
    
    // Run the station discovery job from the net using a private JobCompletionHandler
    BStationDiscoveryJob job = new BStationDiscoveryJob(network);
    JobCompletionHandler handler = new JobCompletionHandler();
    handler.subscribe(job);
    logger.fine(job.getJobState().toString());
    // The handler is subscribed before submit so the completion event cannot fire before anyone is
    // listening.
    job.submit(op);

    // The handler's notifyAll ends the wait early. The timeout rechecks the state at least every
    // 10 seconds, so a notify that lands before wait() starts does not block forever.
    while(job.getJobState().isRunning()) {

      logger.fine(job.getJobState().toString() );

      try {
        synchronized (this) {
          // wait must be called while holding this object's monitor, which is the same monitor the
          // handler notifies on.
          wait(DISCOVERY_JOB_FAILSAFE_TIMEOUT);
        }
      } catch (InterruptedException e) {
        // Interrupted, e.g. on cancel: keep the interrupt status and end the step as canceled
        Thread.currentThread().interrupt();
        throw new JobCancelException();
      }
    }

    // Get devices learned by discovery job
    Collection<BLearnStation> learnedStations = Arrays.asList(job.getChildren(BLearnStation.class));
    // The useHostname setting is applied to every learned station before its connection info is
    // read.
    learnedStations.forEach( s -> s.invariant(getUseHostname()) );
    updateConnectionInfo(details, d, learnedStations, LearnStationDeviceInfo::new);
  }

  /**
   * Class to handle Completion of the discovery job
   */
  private class JobCompletionHandler extends Subscriber {

    /**
     * The mask admits property-change events only, which is how jobState changes arrive.
     */
    private JobCompletionHandler() {
      // property change events only
      setMask(BComponentEventMask.make(new int[] { 0 }));

    }

    @Override
    public void event( BComponentEvent event ) {
      // Anything other than a jobState change on the discovery job into a complete state is
      // ignored.
      if(!(event.getSourceComponent() instanceof BStationDiscoveryJob)
          || !event.getSlot().equals(BStationDiscoveryJob.jobState)
          || !((BJobState)event.getValue()).isComplete()) return;
      logger.fine(()->String.format("Discovery job complete"));
      try {
        synchronized (BNiagaraNetworkDiscoveryStep.this) {
          BNiagaraNetworkDiscoveryStep.this.notifyAll();
        }
      }
      finally {
        // The handler unsubscribes in finally, so it detaches even if the notify throws.
        unsubscribe(event.getSourceComponent());
      }
    }
  }

  /**
   * Value in milliseconds, so 10000 means each wait lasts at most 10 seconds.
   */
  private static final int DISCOVERY_JOB_FAILSAFE_TIMEOUT = 10000;
  private static final Logger logger = Logger.getLogger(BNiagaraNetworkDiscoveryStep.class.getName());
}
