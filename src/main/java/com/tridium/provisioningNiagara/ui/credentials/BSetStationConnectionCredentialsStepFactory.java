/*
 * Supplies a single shared factory that a provisioning job uses to create a
 * set-station-connection-credentials step. Each request opens the credentials dialog and passes on
 * whatever step the user confirms.
 */
package com.tridium.provisioningNiagara.ui.credentials;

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
public class BSetStationConnectionCredentialsStepFactory extends BStationStepFactory
{
  /**
   * The batch job, target, factory argument and context are not used. The returned step comes only
   * from the dialog and is null when the user cancels it.
   */
  @Override
  public BJobStep makeStep(BWidget owner, BBatchJob currentBatchJob, BObject jobTarget,
                           BObject factoryArg, Context cx)
    throws Exception
  {
    return BSetStationConnectionCredentialsStepDialog.show(owner);
  }

  public static final BSetStationConnectionCredentialsStepFactory INSTANCE = new BSetStationConnectionCredentialsStepFactory();

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetStationConnectionCredentialsStepFactory.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
