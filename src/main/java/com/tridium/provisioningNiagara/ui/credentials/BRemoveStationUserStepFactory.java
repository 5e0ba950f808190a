/*
 * Supplies a station step that removes a user. makeStep opens BRemoveStationUserStepDialog over
 * the owner and returns its result, leaving the batch job, target, config and context unused.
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
 * Job step factory to remove a station user.
 *
 */
public class BRemoveStationUserStepFactory
  extends BStationStepFactory
{
  /**
   * Single shared instance, matching the singleton annotation on the type.
   */
  public static final BRemoveStationUserStepFactory INSTANCE = new BRemoveStationUserStepFactory();

// Override Methods
  public BJobStep makeStep(BWidget owner, BBatchJob batchJob, BObject jobTarget, BObject config, Context context)
    throws Exception
  {
    // Returns only after the modal dialog closes; if the user cancels, null comes back instead of
    // a step.
    return BRemoveStationUserStepDialog.show(owner);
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

  public static final Type TYPE = Sys.loadType(BRemoveStationUserStepFactory.class);
  /*- End Generated Code -*/
}
