package com.tridium.provisioningNiagara.ui.credentials;

import com.tridium.provisioningNiagara.security.BISecurityJobStepFactory;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.provisioningNiagara.ui.BStationStepFactory;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

@NiagaraType
/**
 * Provisioning job step to set platform credentials.
 */
public class BSetPlatformCredentialsStepFactory
  extends BStationStepFactory implements BISecurityJobStepFactory
{
  /**
   * Shared instance. The type has no NiagaraSingleton annotation, unlike the user-step factories.
   */
  public static final BSetPlatformCredentialsStepFactory INSTANCE = new BSetPlatformCredentialsStepFactory();

  /**
   * Return a user friendly description of this job step.
   */
  public String getDescription(Context cx)
  {
    // Text comes from the module lexicon; the context argument is not used.
    return lex.getText("SetPlatformCredentialsStepFactory.description");
  }

  /**
   * Show the dialog and return the configured job step.
   */
  public BJobStep makeStep(BWidget owner, BBatchJob batchJob, BObject jobTarget, BObject config, Context context) throws Exception
  {
    // Returns null if the user cancels the dialog.
    return BSetPlatformCredentialsStepDialog.show(owner);
  }

  /**
   * The icon for this job step.
   */
  public BIcon getIcon()
  {
    return icon;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final Lexicon lex = Lexicon.make("provisioningNiagara");

  /**
   * The icon's location is read from the lexicon once, when the class loads; the Lexicon field
   * above must be initialized first, which its declaration order ensures.
   */
  private static final BIcon icon = BIcon.make(
    lex.getText("SetPlatformCredentialsStepFactory.displayIcon"));

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

/*- Generated Code -*/
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BSetPlatformCredentialsStepFactory.class);
  /*- End Generated Code -*/
}
