/*
 * Abstract base for batch-job step factories that run per device on a Niagara network. It
 * registers its Baja type and offers the for-each-device stage as its only stage type. It passes
 * the inherited validity check only for targets that are a BNiagaraNetwork.
 */
package javax.baja.provisioningNiagara.ui;

import com.tridium.nd.BNiagaraNetwork;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.driver.BForEachDeviceStage;
import javax.baja.batchJob.ui.BJobStepFactory;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public abstract class BStationStepFactory
  extends BJobStepFactory {
  public BStationStepFactory() {
  }

  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BStationStepFactory.class);

  public Type[] getStageTypes() {
    return STAGE_TYPES;
  }

  public boolean isValidFor(BBatchJob currentBatchJob, BObject jobTarget, Type stageType, BObject factoryArg)
    throws Exception {
    // Starts false, so any target that is not a BNiagaraNetwork, null included, is refused without
    // consulting the superclass.
    boolean returnValue = false;

    //quick assertions
    if (jobTarget instanceof BNiagaraNetwork)
    {
      returnValue = super.isValidFor(currentBatchJob, jobTarget, stageType, factoryArg);
    }

    return returnValue;
  }

  /**
   * getStageTypes returns this shared array directly, so a caller that writes into it alters the
   * stages for every instance.
   */
  public static final Type[] STAGE_TYPES = new Type[] {BForEachDeviceStage.TYPE};

  public static final Lexicon LEX = Lexicon.make("provisioningNiagara");
}
