/*
 * Singleton initial-step factory whose makeStep creates a BDhcpDiscoveryStep and stamps it with
 * this factory's type spec. None of the owner, job, target, argument or context parameters affect
 * the result, and no dialog is shown, so each call yields an equivalent new step.
 */
package com.tridium.provisioningNiagara.ui.bootstrap;

import com.tridium.provisioningNiagara.bootstrap.BDhcpDiscoveryStep;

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
 * BDhcpDiscoveryStepFactory
 */
@NiagaraType
@NiagaraSingleton
public class BDhcpDiscoveryStepFactory extends BInitialStepFactory
{

  /**
   * Shared instance, so callers need not construct their own factory.
   */
  public static final BDhcpDiscoveryStepFactory INSTANCE = new BDhcpDiscoveryStepFactory();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * @return the Type of this class
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDhcpDiscoveryStepFactory.class);

////////////////////////////////////////////////////////////////
// BJobStepFactory
////////////////////////////////////////////////////////////////

  @Override
  public BJobStep makeStep(BWidget owner, BBatchJob currentBatchJob, BObject jobTarget, BObject factoryArg, Context cx)
    throws Exception
  {
    BDhcpDiscoveryStep result = new BDhcpDiscoveryStep();
    // The type spec is recorded on the step before it is handed back to the caller.
    result.setFactoryType(getType().getTypeSpec());
    return result;
  }
}
