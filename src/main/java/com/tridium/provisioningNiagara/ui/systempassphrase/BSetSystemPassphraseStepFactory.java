package com.tridium.provisioningNiagara.ui.systempassphrase;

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

/**
 * Only one instance is expected, exposed as INSTANCE. Each makeStep call opens a new modal dialog.
 */
@NiagaraType
public class BSetSystemPassphraseStepFactory
  extends BStationStepFactory
  implements BISecurityJobStepFactory
{
//region Slots

/*-------------------------------------------------------------------
 * Slot: INSTANCE
 *-------------------------------------------------------------------*/

  /**
   * Singleton instance of this class.
   */
  public static final BSetSystemPassphraseStepFactory INSTANCE =
   new BSetSystemPassphraseStepFactory();

//endregion Slots

//region Object Type

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetSystemPassphraseStepFactory.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
//endregion Object Type

//region Job Interface Methods

  public String getDescription(Context cx) { return lex.getText("SetSystemPassphraseStepFactory.description"); }
  
   
 /**
  * Shows the passphrase dialog and returns the job step it created, or null if cancelled.
  **/
  public BJobStep makeStep(BWidget    owner,
                           BBatchJob  currentBatchJob,
                           BObject    jobTarget,
                           BObject    factoryArg,
                           Context    cx)
    throws Exception
  {
    // Returns null when the user cancels, since the dialog's result is only set after OK passes
    // validation. The owner widget is the only argument used; the batch job, target, factory
    // argument and context are ignored.
    return BSetSystemPassphraseStepDialog.show(owner);
  }

//endregion Job Interface Methods

//region ISecurityJobStepFactory Interface Methods

  public BIcon getIcon() { return icon; }


//endregion ISecurityJobStepFactory Interface Methods
  
//region Private Static Fields
  
  private static final Lexicon lex = Lexicon.make("provisioningNiagara");
  /**
   * The icon path comes from the lexicon, so changing the lexicon entry changes the icon without
   * any code change. Because lex is declared on the line above, it is initialized first, which
   * this static initializer relies on.
   */
  private static final BIcon icon  = BIcon.make(lex.getText("SetSystemPassphraseStepFactory.displayIcon"));

//endregion Private Static Fields

}
