/*
 * Supplies reboot steps for station batch jobs. makeStep ignores the owner, batch job, target and
 * source and returns a new reboot step on each call, tagged with this factory's type spec; the
 * description and icon identify the factory in the user interface.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.provisioningNiagara.software.BRebootJobStep;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.provisioningNiagara.ui.BStationStepFactory;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * Factory used in creating a Reboot job step.
 *
 */
public class BRebootJobStepFactory extends BStationStepFactory
{
  /**
   * Shared instance callers use; the constructor is protected, so other code outside subclasses
   * cannot create further factories.
   */
  public static final BRebootJobStepFactory INSTANCE = new BRebootJobStepFactory();
  
///////////////////////////////////////////////////////////////////
// Construction
/////////////////////////////////////////////////////////////////// 

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRebootJobStepFactory.class);

  protected BRebootJobStepFactory()
  {
  }

///////////////////////////////////////////////////////////////////
// Methods
/////////////////////////////////////////////////////////////////// 

  public String getDescription(Context cx)
  {
    return LEX.getText("RebootJobStepFactory.description");
  }

  public BJobStep makeStep(BWidget owner, BBatchJob currentBatchJob, BObject jobTarget, BObject source, Context cx)
    throws Exception
  {
    // No dialog or source check is made, so each call yields a fresh step whatever was selected.
    BRebootJobStep result = new BRebootJobStep();
    result.setFactoryType(getType().getTypeSpec());
    return result;
  }
  
  @Override
  public BIcon getIcon()
  {
    return icon;
  }
  
  /**
   * Icon for this factory, loaded from the provisioningNiagara module's icons.
   */
  private static final BIcon icon = BIcon.make("module://provisioningNiagara/icons/software.png");
  
}
