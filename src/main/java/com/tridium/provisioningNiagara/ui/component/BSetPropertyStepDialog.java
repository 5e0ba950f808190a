/*
 * Hosts a step editor in a dialog and returns the job step it produces. show records the current
 * batch job and looks up the provisioning network extension from the job target, centers and opens
 * the dialog, then returns the result. The OK handler saves the editor into that result, and the
 * stored job and network extension are read back by the editors through package accessors.
 */
package com.tridium.provisioningNiagara.ui.component;

import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;
import com.tridium.provisioningNiagara.component.BSetPropertyJobStep;
import com.tridium.provisioningNiagara.ui.BProvisioningStepDialog;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;

/**
 * This is the dialog used for editing BSetPropertyStep instances.
 *
 */
@NiagaraType
public class BSetPropertyStepDialog extends BProvisioningStepDialog
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetPropertyStepDialog.class);

///////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////
  
  /**
   * Creates the dialog for the given owner.
   */
  protected BSetPropertyStepDialog(BWidget owner) 
  {
    super(owner);
  }

  /**
   * Shows the dialog and returns the step configuration.
   */
  public BDeviceJobStep show(BBatchJob currentBatchJob, BObject jobTarget)
  {
    this.currentBatchJob = currentBatchJob;
    // The service ord is resolved against the job target and the result is cast, so the lookup
    // must yield a BProvisioningNiagaraNetworkExt.
    this.nwExt = (BProvisioningNiagaraNetworkExt)BOrd.make("service:provisioningNiagara:ProvisioningNiagaraNetworkExt").get(jobTarget);
    
    setBoundsCenteredOnOwner();
    setResizable(true);
    open();
    return getResult();  
  }

///////////////////////////////////////////////////////////////////////
// UI
///////////////////////////////////////////////////////////////////////

  /**
   * Builds the dialog's content, excluding the dialog's border and OK/Cancel buttons.
   *
   * @return the dialog's content, excluding the dialog's border and OK/Cancel buttons.
   */
  protected BWidget buildBody()
  {
    this.editor = new BSetPropertyStepEditor(this);
    // The editor starts from a new default step rather than from an existing one.
    editor.loadValue(new BSetPropertyJobStep());
    return new BBorderPane(editor, BInsets.make(7, 7, 7, 7));
  }
  
  @Override
  public void doOkButtonPressed(BWidgetEvent event) throws Exception
  {
    try
    {
      // saveValue throws when the target ord is null or the property name is empty; the message is
      // then shown and the dialog stays open so the user can correct the entry.
      result =(BDeviceJobStep)editor.saveValue();
      this.close();
    } 
    catch (Exception e) 
    {
      BDialog.error(this, BDialog.TITLE_ERROR, e.getMessage(), e);
    }
  }  
  
  ////////////////////////////////////////////////
  // Attributes 
  ////////////////////////////////////////////////
  
  BBatchJob getCurrentBatchJob()   { return currentBatchJob; }
  /**
   * Read by the by-station editor to reach the Niagara network whose stations it lists.
   */
  BProvisioningNiagaraNetworkExt getNetworkExt() { return nwExt; }
  
  ////////////////////////////////////////////////
  // Fields 
  ////////////////////////////////////////////////
  private BSetPropertyStepEditor editor;
  private BBatchJob currentBatchJob;
  private BProvisioningNiagaraNetworkExt nwExt;  
  
}
