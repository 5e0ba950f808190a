/*
 * Supplies the set-property step for station jobs by opening a BSetPropertyStepDialog over the
 * given owner and returning whatever step that dialog yields.
 */
package com.tridium.provisioningNiagara.ui.component;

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
 *  Creates a BSetPropertyStep by prompting the user for a SetPropertyStepDialog.
 *
 */
@NiagaraType
@NiagaraSingleton
public class BSetPropertyStepFactory  extends BStationStepFactory
{

  /**
   * Shared instance, matching the singleton annotation.
   */
  public static final BSetPropertyStepFactory INSTANCE = new BSetPropertyStepFactory();
   
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetPropertyStepFactory.class);

  // prompts the user with a BSetPropertyStepDialog and returns the configured step
  public BJobStep makeStep(BWidget owner, BBatchJob currentBatchJob, BObject jobTarget, BObject factoryArg, Context cx)
    throws Exception
  {
    BSetPropertyStepDialog dialog = new BSetPropertyStepDialog(owner);

    // Passes the batch job and job target so the dialog can look up the provisioning network
    // extension from the target.
    return dialog.show(currentBatchJob, jobTarget);
  }

}
