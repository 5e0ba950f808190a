/*
 * Supplies a TLS-level step for a batch job by opening the TLS level dialog on the owning widget
 * and returning the step it creates. No state is held, so the one shared INSTANCE handles every
 * request.
 */
package com.tridium.provisioningNiagara.ui.tls;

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
 * Factory used to create a "BSetTlsLevelJobStep" instance
 * from the step dialog in BSetTlsLevelDialog.java.
 *
 */
@NiagaraType
@NiagaraSingleton
public class BSetTlsLevelFactory
        extends BStationStepFactory
{
/**
 * Singleton
 */
public static final BSetTlsLevelFactory INSTANCE = new BSetTlsLevelFactory();

    @Override
    public Type getType() { return TYPE;  }

    /**
     * Registers the factory class with the Niagara type system; getType returns this Type.
     */
    @SuppressWarnings("unused")
    public static final Type TYPE = Sys.loadType(BSetTlsLevelFactory.class);

////////////////////////////////////////////////////////////////////
// Public API
////////////////////////////////////////////////////////////////////

/**
 * Show the "BSetTlsLevelJobStep" dialog
 */
public BJobStep makeStep(BWidget bwOwner,
                                  BBatchJob job,
                                  BObject target,
                                  BObject argument,
                                  Context cx)
    throws Exception
{
    // Returns null if the user cancels. The job, target, argument and context are ignored, so the
    // chosen level alone decides the step.
    return BSetTlsLevelDialog.show(bwOwner);
}


}
