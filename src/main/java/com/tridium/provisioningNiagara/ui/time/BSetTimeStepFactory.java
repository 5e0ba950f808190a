/*
 * Supplies the time-setting step for a batch job. makeStep opens the time step dialog on the
 * owning widget and returns whatever step that dialog hands back. The factory holds no state, so
 * the single shared INSTANCE can serve every request.
 */
package com.tridium.provisioningNiagara.ui.time;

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
 * Factory used to create a "BSetTimeJobStep" instance
 * from the step dialog in BSetTimeStepDialog.java.
 *
 */
@NiagaraType
@NiagaraSingleton
public class BSetTimeStepFactory
  extends BStationStepFactory
{
  /**
   * Singleton
   */
  public static final BSetTimeStepFactory INSTANCE = new BSetTimeStepFactory();

  @Override
  public Type getType() { return TYPE;  }

  /**
   * Registers this class with the Niagara type system; getType returns this same Type for every
   * instance.
   */
  public static final Type TYPE = Sys.loadType(BSetTimeStepFactory.class);

////////////////////////////////////////////////////////////////////
// Public API
////////////////////////////////////////////////////////////////////

  /**
   * Show the "BSetTimeJobStep" dialog
   */
  public BJobStep makeStep(BWidget bwOwner,
                      BBatchJob job,
                      BObject target,
                      BObject argument,
                      Context cx)
      throws Exception
  {
    // The step depends only on what the user enters in the dialog. The job, target, argument and
    // context parameters play no part in building it.
    return BSetTimeStepDialog.show(bwOwner);
  }


}
