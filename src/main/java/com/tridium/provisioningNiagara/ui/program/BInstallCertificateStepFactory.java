/*
 * A single shared step factory that, for a target station, opens the install-certificate dialog
 * and returns the step the user built. makeStep resolves the station's root component, wraps it in
 * a ChannelCryptoManager and passes that to the dialog. The description and icon come from the
 * provisioningNiagara lexicon.
 */
package com.tridium.provisioningNiagara.ui.program;

import com.tridium.platcrypto.fox.ChannelCryptoManager;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.provisioningNiagara.ui.BStationStepFactory;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

/**
 * Job Step Factory for Install Certificate step.
 *
 */
@NiagaraType
public class BInstallCertificateStepFactory extends BStationStepFactory
{
  public static final BInstallCertificateStepFactory INSTANCE = new BInstallCertificateStepFactory();
  
  /*+ ------------------------------------------------------------ + */
  /*+                           BTYPE                              + */
  /*+ ------------------------------------------------------------ + */

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallCertificateStepFactory.class);

  public String getDescription(Context cx)
  {
    return lex.getText("InstallCertificateStepFactory.description");
  }

  public BJobStep makeStep(BWidget owner, BBatchJob currentBatchJob, BObject jobTarget, BObject factoryArg, Context cx)
    throws Exception
  {
    // Resolves the "slot:/" ord against jobTarget to reach the station root; the cast throws
    // ClassCastException if the result is not a BComponent.
    BComponent stationRoot = (BComponent)BOrd.make("slot:/").get(jobTarget);
    ChannelCryptoManager ccm = new ChannelCryptoManager(stationRoot);
 
    // Returns null when the user cancels the dialog.
    return BInstallCertificateStepDialog.show(owner, ccm);    
  }

  
  public BIcon getIcon()
  {
    return icon;
  }
  
  private static final Lexicon lex = Lexicon.make("provisioningNiagara");
  /**
   * Built once when the class loads; lex must be declared above this line, because static fields
   * initialize in textual order.
   */
  private static final BIcon icon = BIcon.make(lex.getText("InstallCertificateStepFactory.displayIcon"));
}
