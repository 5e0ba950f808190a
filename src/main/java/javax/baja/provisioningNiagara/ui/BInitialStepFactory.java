/*
 * Abstract base for batch-job step factories that act on a whole Niagara network. It registers its
 * Baja type and offers the network job stage as its only stage type. It also narrows the inherited
 * validity check to targets that are a BNiagaraNetwork.
 */
package javax.baja.provisioningNiagara.ui;

import com.tridium.nd.BNiagaraNetwork;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.driver.BNetworkJobStage;
import javax.baja.batchJob.ui.BJobStepFactory;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public abstract class BInitialStepFactory
  extends BJobStepFactory {
  public BInitialStepFactory() {
  }

  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BInitialStepFactory.class);

  public Type[] getStageTypes() {
    return STAGE_TYPES;
  }

  public boolean isValidFor(BBatchJob currentBatchJob, BObject jobTarget, Type stageType, BObject source)
    throws Exception {
    // Starts false, so a target that is not a BNiagaraNetwork is refused before the superclass
    // check runs; a null target is refused too, since instanceof fails on null.
    boolean returnValue = false;

    //quick assertions
    if (jobTarget instanceof BNiagaraNetwork)
    {
      returnValue = super.isValidFor(currentBatchJob, jobTarget, stageType, source);
    }

    return returnValue;
  }

  /**
   * getStageTypes hands out this shared array itself, so writing into it changes the stage list
   * for every instance.
   */
  public static final Type[] STAGE_TYPES = new Type[] { BNetworkJobStage.TYPE };

  public static final Lexicon lex = Lexicon.make("provisioningNiagara");
}
