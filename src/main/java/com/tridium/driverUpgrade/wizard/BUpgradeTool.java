package com.tridium.driverUpgrade.wizard;

import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.wizard.BWizard;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.tool.BWbNavNodeTool;

/**
 * BUpgradeTool is the tool which manages invocations of the wizard.
 * It is hooked into Workbench's tree navigation.
 */
public class BUpgradeTool
  extends BWbNavNodeTool 
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * @return the Workbench type for this tool.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUpgradeTool.class);
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("wizard.png");

//////////////////////////////////////////////////////////////
// BWbNavNodeTool
//////////////////////////////////////////////////////////////

  public CommandArtifact invoke(BWbShell shell)
    throws Exception
  {
    // Show the wizard dialog
    BWizard.open(shell, new UpgradeWizardModel(shell, null));
    // The wizard is opened and then left to run; no command artifact is returned, so there is
    // nothing to undo.
    return null;
  }
}
