/*
 * Singleton station-step factory whose makeStep hands the work to
 * BSetupReciprocalConnectionStepDialog.show, so making a step means asking the user for a
 * username, a password and an optional address. It returns whatever the dialog yields, which is
 * null when the user cancels.
 */
package com.tridium.provisioningNiagara.ui.bootstrap;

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
 * BSetupReciprocalConnectionStepFactory
 */
@NiagaraType
@NiagaraSingleton
public class BSetupReciprocalConnectionStepFactory extends BStationStepFactory
{

  public static final BSetupReciprocalConnectionStepFactory INSTANCE = new BSetupReciprocalConnectionStepFactory();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * @return the Type of this class
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetupReciprocalConnectionStepFactory.class);

////////////////////////////////////////////////////////////////
// BJobStepFactory
////////////////////////////////////////////////////////////////

  @Override
  public BJobStep makeStep(BWidget owner, BBatchJob currentBatchJob, BObject jobTarget, BObject factoryArg, Context cx)
    throws Exception
  {
    // Only owner is used, as the dialog's parent; a null result means the dialog was cancelled.
    return BSetupReciprocalConnectionStepDialog.show(owner);
  }
}
