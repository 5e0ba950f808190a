/*
 * A singleton station-step factory: makeStep opens the sign-certificate dialog over the owner
 * widget and returns the job step the dialog produces. The batch job, target, factory argument and
 * context are not used.
 */
package com.tridium.provisioningNiagara.ui.certificate;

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
 * Factory for creating job steps for signing certs.
 *
 **/
@NiagaraType
@NiagaraSingleton
public class BSignCertFactory
  extends BStationStepFactory
{
  @Override
  public BJobStep makeStep(BWidget owner, BBatchJob currentBatchJob, BObject jobTarget, BObject factoryArg, Context cx)
    throws Exception
  {
    // Returns null if the user cancels, and exceptions from building the dialog, such as a missing
    // shell or a non-Fox session, propagate to the caller.
    return BSignCertDialog.show(owner);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final BSignCertFactory INSTANCE = new BSignCertFactory();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSignCertFactory.class);
}
