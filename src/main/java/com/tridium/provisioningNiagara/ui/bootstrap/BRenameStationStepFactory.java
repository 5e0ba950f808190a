/*
 * Singleton station-step factory whose makeStep returns a new BRenameStationStep stamped with this
 * factory's type spec. No prompt is shown and none of the owner, job, target, argument or context
 * parameters change the step, so every call yields an equivalent fresh instance.
 */
package com.tridium.provisioningNiagara.ui.bootstrap;

import com.tridium.provisioningNiagara.bootstrap.BRenameStationStep;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.provisioningNiagara.ui.BStationStepFactory;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BRenameStationStepFactory
 */
@NiagaraType
@NiagaraSingleton
public class BRenameStationStepFactory extends BStationStepFactory
{

  /**
   * Shared instance, so callers need not construct their own factory.
   */
  public static final BRenameStationStepFactory INSTANCE = new BRenameStationStepFactory();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * @return the Type of this class
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRenameStationStepFactory.class);

////////////////////////////////////////////////////////////////
// BJobStepFactory
////////////////////////////////////////////////////////////////

  @Override
  public BJobStep makeStep(BWidget owner, BBatchJob currentBatchJob, BObject jobTarget, BObject factoryArg, Context cx)
    throws Exception
  {
    BRenameStationStep result = new BRenameStationStep();
    // Records this factory's type spec on the step before it is returned.
    result.setFactoryType(getType().getTypeSpec());
    return result;
  }
}
