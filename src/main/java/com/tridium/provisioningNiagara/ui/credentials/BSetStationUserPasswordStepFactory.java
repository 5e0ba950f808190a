/*
 * Supplies a single shared factory that creates a set-station-user-password step for a
 * provisioning job by opening the password dialog. It also implements BISecurityJobStepFactory, so
 * it has that interface's type in addition to being a station step factory.
 */
package com.tridium.provisioningNiagara.ui.credentials;

import com.tridium.provisioningNiagara.security.BISecurityJobStepFactory;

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
import javax.baja.util.Lexicon;

@NiagaraType
@NiagaraSingleton
public class BSetStationUserPasswordStepFactory extends BStationStepFactory implements BISecurityJobStepFactory
{
  /**
   * The batch job, target, factory argument and context are not used. The step comes only from the
   * dialog, and makeStep returns null when the user cancels or closes it without a valid OK.
   */
  @Override
  public BJobStep makeStep(BWidget owner, BBatchJob currentBatchJob, BObject jobTarget,
                           BObject factoryArg, Context cx)
    throws Exception
  {
    return BSetStationUserPasswordStepDialog.show(owner);
  }

  public static final BSetStationUserPasswordStepFactory INSTANCE = new BSetStationUserPasswordStepFactory();

  private static final Lexicon lex =
    Lexicon.make("provisioningNiagara");

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetStationUserPasswordStepFactory.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
