/*
 * Supplies the station step factory that creates an upgrade-out-of-date job step for a batch job,
 * with a lexicon description and a standard icon; it keeps one shared instance, and makeStep needs
 * no input from the owner widget, job target or source object.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.provisioningNiagara.software.BUpgradeOutOfDateStep;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.provisioningNiagara.ui.BStationStepFactory;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BUpgradeOutOfDateFactory extends BStationStepFactory
{
  /**
   * Singleton instance of this factory
   */
  public static final BUpgradeOutOfDateFactory INSTANCE = new BUpgradeOutOfDateFactory();

  @Override
  public Type getType()
  {
    return TYPE;
  }

  /**
   * Resolved once when the class loads; getType returns this same value for every instance.
   */
  public static final Type TYPE = Sys.loadType(BUpgradeOutOfDateFactory.class);


  protected BUpgradeOutOfDateFactory()
  {
  }


  public String getDescription(Context cx)
  {
    return LEX.getText("UpgradeOutOfDateFactory.description");
  }

  /**
   * Returns a <code>UpgradeOutOfDateStep</code>.
   */
  public BJobStep makeStep(BWidget   owner,
                           BBatchJob currentBatchJob,
                           BObject   jobTarget,
                           BObject   source,
                           Context   cx)
           throws Exception
  {
    BJobStep result = new BUpgradeOutOfDateStep();

    // Tags the new step with this factory's type spec so the step carries which factory type built
    // it.
    result.setFactoryType(getType().getTypeSpec());

    return result;
  }

  public BIcon getIcon()
  {
    return icon;
  }

  private static final BIcon icon = BIcon.std("backup.png");

}
