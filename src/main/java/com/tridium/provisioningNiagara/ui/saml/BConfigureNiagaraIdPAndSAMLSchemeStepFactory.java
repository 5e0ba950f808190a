/*
 * Singleton step factory whose only work is opening the IdP and SAML scheme dialog and returning
 * the step it produces.
 */
package com.tridium.provisioningNiagara.ui.saml;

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

@NiagaraType
@NiagaraSingleton
public class BConfigureNiagaraIdPAndSAMLSchemeStepFactory
  extends BStationStepFactory
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final BConfigureNiagaraIdPAndSAMLSchemeStepFactory INSTANCE = new BConfigureNiagaraIdPAndSAMLSchemeStepFactory();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConfigureNiagaraIdPAndSAMLSchemeStepFactory.class);

  public BJobStep makeStep(BWidget owner, BBatchJob currentBatchJob, BObject jobTarget, BObject factoryArg, Context cx)
    throws Exception
  {
    // The dialog's result is returned directly, so a dialog closed without OK yields null; the
    // batch job, target and factory argument are not used.
    return BConfigureNiagaraIdPAndSAMLSchemeStepDialog.show(owner);
  }
}
