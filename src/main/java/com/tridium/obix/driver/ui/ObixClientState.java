/*
 * Saves the learn pane's roots for each ord and restores them on return. When there is no learn
 * pane nothing is saved, so restore does nothing.
 */
package com.tridium.obix.driver.ui;

import javax.baja.driver.ui.device.DeviceState;
import javax.baja.workbench.mgr.BAbstractManager;

/**
ObixClientState provides manager state persistence.
  
 */
public final class ObixClientState
  extends DeviceState
{
	protected void saveForOrd(BAbstractManager mgr)
  {
	  super.saveForOrd(mgr);
	  if (mgr.getLearn() != null)
	  {
		  roots = mgr.getLearn().getRoots();
	  }
  }
	protected void restoreForOrd(BAbstractManager mgr)
  {
	  super.restoreForOrd(mgr);
	  if (roots != null)
	  {
	  	mgr.getLearn().updateRoots(roots);
	  }
  }
	Object[] roots;
}
