/*
 * A software job step that adds one named module to an install scenario's uninstall list and
 * leaves the rest of the scenario as it was. An empty module name, the default, makes the step a
 * no-op. Its display text comes from the provisioningNiagara lexicon and includes the module name.
 */
package com.tridium.provisioningNiagara.software;

import com.tridium.install.InstallScenario;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public class BUninstallModuleStep
  extends BAbstractSoftwareStep
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "moduleName"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code moduleName} property.
   * @see #getModuleName
   * @see #setModuleName
   */
  public static final Property moduleName = newProperty(1, "", null);
  
  /**
   * Get the {@code moduleName} property.
   * @see #moduleName
   */
  public String getModuleName() { return getString(moduleName); }
  
  /**
   * Set the {@code moduleName} property.
   * @see #moduleName
   */
  public void setModuleName(String v) { setString(moduleName, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUninstallModuleStep.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////
  
  public BUninstallModuleStep() {}
  
  /**
   * Sets the module name so the step can be created ready to use in one call.
   */
  public BUninstallModuleStep(String moduleName)
  {
    setModuleName(moduleName);
  }

  
  @Override
  public InstallScenario updateInstallScenario(BDeviceStepDetails details, DaemonSessionTaskListener trustListener, 
                                               InstallScenario scenario, NiagaraNetworkJobOp op)
    throws Exception
  {
    // The default empty name means no module was chosen, so the scenario passes through unchanged.
    if (getModuleName().length() == 0)
    {
      return scenario;
    }
    
    // The uninstall names are copied into an ArrayList because the list from Arrays.asList is
    // fixed-size and would reject add.
    List<String> modulesToUninstall = new ArrayList<String>(Arrays.asList(scenario.getModulesToUninstall()));
    // The name is appended without a duplicate check, so an uninstall list of a plus module b
    // becomes a and b, and a already listed appears twice.
    modulesToUninstall.add(getModuleName());
    
    // A new scenario is built with the longer uninstall array. The install list, unmet
    // dependencies, target platform and cert validator are taken from the old scenario, and the
    // registry is the local singleton.
    return new InstallScenario(scenario.getTargetPlatform(), trustListener, 
                               modulesToUninstall.toArray(new String[modulesToUninstall.size()]), 
                               scenario.getUnmetDependencies(), scenario.getToInstall(), 
                               LocalInstallableRegistry.getInstance(), scenario.getCertValidator());
  }
  
  @Override
  public String toString(Context cx)
  {
    // The module name fills the single argument of the UninstallModule.display lexicon text, and
    // an empty name is passed as it is.
    return lex.getText("UninstallModule.display", new Object[] { getModuleName() });
  }
  
  /**
   * One lexicon for the provisioningNiagara module is shared by all instances and used by
   * toString.
   */
  public static final Lexicon lex = Lexicon.make("provisioningNiagara");
}
