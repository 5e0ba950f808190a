/*
 * Runs discovery for the oBIX history manager. After the base discovery step, it submits a history
 * discovery job on the viewed device extension, hands that job to the learn pane and registers the
 * manager for the job's component events.
 */
package com.tridium.obix.driver.history.ui;

import com.tridium.obix.driver.history.BObixHistoryDeviceExt;

import javax.baja.driver.ui.history.ArchiveManagerController;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.ui.CommandArtifact;

/**
 * ObixHistoryController.
 *
 */
public class ObixHistoryController
  extends ArchiveManagerController
{           
  public ObixHistoryController(BObixHistoryManager mgr)
  {
    super(mgr);
  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public CommandArtifact doDiscover(Context cx) throws Exception
  {
    super.doDiscover(cx);
    BObject o = getManager().getCurrentValue();
    // The cast assumes the manager is viewing a BObixHistoryDeviceExt; any other current value
    // throws ClassCastException here.
    getManager().getLearn().setJob(((BObixHistoryDeviceExt)o).submitHistoryDiscoveryJob());
    getManager().registerForComponentEvents(getManager().getLearn().getJob());
    // Returns null, so no command artifact comes back from discovery.
    return null;
  }
}
