package com.tridium.provisioningNiagara.ui.certificate;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.provisioningNiagara.ui.BStationStepFactory;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

/**
 * Factory for providing a 'Generate Self-Signed Certificate' option to the station job menu.
 *
 */
@NiagaraType
@NiagaraSingleton
public class BGenerateCertFactory
  extends BStationStepFactory
{
/*+ ------------------------------------------------------------ BEGIN BAJA AUTO GENERATED CODE ------------------------------------------------------------ +*/

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /*
 This is a basic singleton, so the instance is created statically.
*/

public BGenerateCertFactory()
{
}

public static final BGenerateCertFactory INSTANCE = new BGenerateCertFactory();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }

public static final Type TYPE = Sys.loadType(BGenerateCertFactory.class);

/*+ ------------------------------------------------------------ END BAJA AUTO GENERATED CODE -------------------------------------------------------------- +*/

/**
 * Return the description of this factory.
 */
@Override
public String getDescription(Context cx)
{
  // The text comes from the provisioningNiagara lexicon under the GenerateCertFactory.description
  // key.
  return lex.getText("GenerateCertFactory.description");
}

/**
 * Instantiate a Dialog for collecting user information to be used to
 * generate a self-signed certificate.
 */
@Override
public BJobStep makeStep(BWidget owner, BBatchJob currentBatchJob,
                         BObject jobTarget, BObject factoryArg, Context cx)
  throws Exception
{
  // The result is null when the user cancels the dialog.
  return BGenerateCertDialog.show(owner);
}

public BIcon getIcon()
{
  return icon;
}

/* Fields ================================================================= */

private static final Lexicon lex = Lexicon.make("provisioningNiagara");
/**
 * The icon is resolved once, when the class loads, from a lexicon entry holding its location.
 */
private static final BIcon icon = BIcon.make(lex.getText("GenerateCertFactory.displayIcon"));


}
