package com.tridium.obix.driver.export.ui;

import javax.baja.sys.Context;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.mgr.MgrController;

/**
 * ObixExportController handles discovery for the obix export manager.
 *
 */
public class ObixExportController
  extends MgrController
{

  public ObixExportController(BObixExportManager mgr)
  {
    super(mgr);
  }

  /**
   * Populate the tree with the point list.
   */
  public CommandArtifact doDiscover(Context cx)
    throws Exception
  {
    // The base discover runs first, then the tree is rebuilt from this station.
    super.doDiscover(cx);
    ((ObixExportLearn)getManager().getLearn()).discover(cx);

    return null;
  }

}
