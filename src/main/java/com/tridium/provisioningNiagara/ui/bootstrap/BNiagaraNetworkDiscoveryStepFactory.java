/*
 * Singleton initial-step factory that asks the user, through BNiagaraNetworkDiscoveryDialog,
 * whether discovery should use host names or IP addresses. It builds a
 * BNiagaraNetworkDiscoveryStep that carries the choice and this factory's type spec. Cancelling
 * the dialog makes makeStep return null instead of a step.
 */
package com.tridium.provisioningNiagara.ui.bootstrap;

import com.tridium.provisioningNiagara.bootstrap.BNiagaraNetworkDiscoveryStep;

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
 * BNiagaraNetworkDiscoveryStepFactory
 */
@NiagaraType
@NiagaraSingleton
public class BNiagaraNetworkDiscoveryStepFactory extends BInitialStepFactory
{

  public static final BNiagaraNetworkDiscoveryStepFactory INSTANCE = new BNiagaraNetworkDiscoveryStepFactory();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * @return the Type of this class
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraNetworkDiscoveryStepFactory.class);

////////////////////////////////////////////////////////////////
// BJobStepFactory
////////////////////////////////////////////////////////////////

  @Override
  public BJobStep makeStep(BWidget owner, BBatchJob currentBatchJob, BObject jobTarget, BObject factoryArg, Context cx)
    throws Exception
  {
    // prompt the user for which type of discovery to do
    BNiagaraNetworkDiscoveryDialog dialog = new BNiagaraNetworkDiscoveryDialog(owner);
    // Centring must be done before open so the dialog appears over the owner.
    dialog.setBoundsCenteredOnOwner();
    // The result and the selection are read only after open returns.
    dialog.open();
    // 2: dialog was cancelled
    if (dialog.getResult() == 2)
    {
      // A null return tells the caller that no step was made.
      return null;
    }
    BNiagaraNetworkDiscoveryStep result = new BNiagaraNetworkDiscoveryStep();
    // The user's choice is copied into the step; false selects discovery by IP address.
    result.setUseHostname(dialog.getUseHostName());
    result.setFactoryType(getType().getTypeSpec());
    return result;
  }
}
