/*
 * Supplies a certificate-alias step for a batch job by opening the certificate alias dialog on the
 * owning widget and returning the step it builds. The factory keeps no state, so the one shared
 * INSTANCE serves every request.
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
 * Factory used to create a "BSetCertificateAliasJobStep" instance
 * from the step dialog in BSetCertificateAliasDialog.java.
 *
 */
@NiagaraType
@NiagaraSingleton
public class BSetCertificateAliasFactory
        extends BStationStepFactory
{
  /**
   * Singleton
   */
  public static final BSetCertificateAliasFactory INSTANCE = new BSetCertificateAliasFactory();

    @Override
    public Type getType() { return TYPE;  }

    /**
     * Registers the factory class with the Niagara type system; getType returns this Type.
     */
    public static final Type TYPE = Sys.loadType(BSetCertificateAliasFactory.class);

////////////////////////////////////////////////////////////////////
// Public API
////////////////////////////////////////////////////////////////////

  /**
   * Show the "BSetCertificateAliasJobStep" dialog
   */
  public BJobStep makeStep(BWidget bwOwner,
                      BBatchJob job,
                      BObject target,
                      BObject argument,
                      Context cx)
      throws Exception
  {
    // Returns null when the user cancels the dialog. The job, target, argument and context are not
    // consulted, so the same input yields the same kind of step for any job.
    return BSetCertificateAliasDialog.show(bwOwner);
  }


}
