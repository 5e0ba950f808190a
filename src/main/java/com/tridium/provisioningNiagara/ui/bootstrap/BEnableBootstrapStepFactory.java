/*
 * Singleton initial-step factory whose makeStep builds a BEnableBootstrapStep and stamps it with
 * this factory's type spec. No prompt is shown and none of the parameters change the step, so each
 * call returns an equivalent new instance for the caller to add to a job.
 */
package com.tridium.provisioningNiagara.ui.bootstrap;

import com.tridium.provisioningNiagara.bootstrap.BEnableBootstrapStep;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.provisioningNiagara.ui.BInitialStepFactory;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BEnableBootstrapStepFactory
 */
@NiagaraType
@NiagaraSingleton
public class BEnableBootstrapStepFactory extends BInitialStepFactory
{

  /**
   * Shared instance, so callers need not construct their own factory.
   */
  public static final BEnableBootstrapStepFactory INSTANCE = new BEnableBootstrapStepFactory();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * @return the Type of this class
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnableBootstrapStepFactory.class);

////////////////////////////////////////////////////////////////
// BJobStepFactory
////////////////////////////////////////////////////////////////

  @Override
  public BJobStep makeStep(BWidget owner, BBatchJob currentBatchJob, BObject jobTarget, BObject factoryArg, Context cx)
    throws Exception
  {
    BEnableBootstrapStep result = new BEnableBootstrapStep();
    // Stores this factory's type spec on the step before it is returned.
    result.setFactoryType(getType().getTypeSpec());
    return result;
  }
}
