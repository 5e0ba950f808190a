package com.tridium.provisioningNiagara.ui.certificate;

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
 * Factory for providing a 'Import Signed Certificate' option to the station job menu
 *
 */
@NiagaraType
@NiagaraSingleton
public class BImportSignedCertificateFactory
    extends BStationStepFactory
{

/*+ ------------------------------------------------------------ BEGIN BAJA AUTO GENERATED CODE ------------------------------------------------------------ +*/

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
/*
 This is a basic singleton, so the instance is created statically.
 */
public BImportSignedCertificateFactory()
{}

public static final BImportSignedCertificateFactory INSTANCE = new BImportSignedCertificateFactory();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }

public static final Type TYPE = Sys.loadType(BImportSignedCertificateFactory.class);

/*+ ------------------------------------------------------------ END BAJA AUTO GENERATED CODE -------------------------------------------------------------- +*/


/**
 * Instantiate an Import Signed Certificate Dialog.
 */
@Override
public BJobStep makeStep(BWidget owner, BBatchJob currentBatchJob,
                         BObject jobTarget,
                         BObject factoryArg,
                         Context cx)
    throws Exception
{
  // Opens the modal dialog and returns its result, which is null on cancel.
  return BImportSignedCertificateDialog.show(owner);
}
}
