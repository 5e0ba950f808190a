/*
 * Supplies a station step that adds a user by opening BAddStationUserStepDialog over the owner
 * widget. makeStep ignores the batch job, target, config and context, and returns the dialog's
 * result.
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
/**
 * Job step factory to add a station user.
 *
 */
public class BAddStationUserStepFactory
  extends BStationStepFactory
{
  /**
   * Single shared instance, matching the singleton annotation on the type.
   */
  public static final BAddStationUserStepFactory INSTANCE = new BAddStationUserStepFactory();

// Override Methods
  public BJobStep makeStep(BWidget owner, BBatchJob batchJob, BObject jobTarget, BObject config, Context context)
    throws Exception
  {
    // Returns only after the modal dialog closes; a cancelled dialog yields null instead of a
    // step.
    return BAddStationUserStepDialog.show(owner);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

/*- Generated Code -*/
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BAddStationUserStepFactory.class);
  /*- End Generated Code -*/
}
