/*
 * Workbench tool that, when invoked, opens a dialog titled from this class's lexicon, with an
 * empty edge pane and an OK button.
 */
package com.tridium.sysmon.ui.tool;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.tool.BWbTool;

/**
 * Workbench tool that opens the RamDisk Estimator dialog.
 *
 */
  public class BRamDiskEstimator
    extends BWbTool
{
  public Type getType() { return TYPE; }
  /**
   * Loads this class's type from the type system so that getType can return it.
   */
  public static final Type TYPE = Sys.loadType(BRamDiskEstimator.class);

  public CommandArtifact invoke(BWbShell shell)
    throws Exception
  {
    showRamDiskEstimator(shell);
    // Returns null because opening the dialog produces no command artifact.
    return null;
  }

  private void showRamDiskEstimator(BWbShell shell)
    throws Exception
  {
    BEdgePane pane = new BEdgePane();
    BDialog.open(shell, lex.getText("ramDiskTool.ramDiskEstimator"), pane, BDialog.OK);
  }

  /**
   * Provides the localized dialog title through its text key.
   */
  private Lexicon lex = Lexicon.make(BRamDiskEstimator.class);

}
