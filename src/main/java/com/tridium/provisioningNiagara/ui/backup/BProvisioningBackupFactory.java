/*
 * Singleton station-step factory that supplies backup steps for provisioning jobs. makeStep
 * ignores the owner, job, target, source and context arguments and returns a new
 * BProvisioningBackupStep stamped with this factory's type spec, so every call gives an equivalent
 * fresh step with no user prompt. getDescription and getIcon supply the lexicon text and backup
 * image that represent this factory.
 */
package com.tridium.provisioningNiagara.ui.backup;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.provisioningNiagara.backup.BProvisioningBackupStep;
import javax.baja.provisioningNiagara.ui.BStationStepFactory;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BProvisioningBackupFactory.
 */
public class BProvisioningBackupFactory extends BStationStepFactory
{

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final BProvisioningBackupFactory INSTANCE = new BProvisioningBackupFactory();

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  protected BProvisioningBackupFactory() {}

////////////////////////////////////////////////////////////////
// BStationStepFactory
////////////////////////////////////////////////////////////////

  @Override
  public String getDescription(Context cx) { return LEX.getText("ProvisioningBackupFactory.description"); }

////////////////////////////////////////////////////////////////
// BJobStepFactory
////////////////////////////////////////////////////////////////

  @Override
  public BJobStep makeStep(BWidget owner, BBatchJob currentBatchJob, BObject jobTarget, BObject source, Context cx)
    throws Exception
  {
    // A fresh step is made on each call, so steps are never shared between jobs.
    BProvisioningBackupStep result = new BProvisioningBackupStep();
    // Stores this factory's type spec on the step before it is returned.
    result.setFactoryType(getType().getTypeSpec());
    return result;
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  /**
   * Loaded once for the class and returned by every getIcon call.
   */
  private static final BIcon icon = BIcon.std("backup.png");
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * @return the Type of this class
   */
  public Type getType() { return TYPE; }
  /**
   * Registers the class with the type system; getType returns this shared instance.
   */
  public static final Type TYPE = Sys.loadType(BProvisioningBackupFactory.class);
}
