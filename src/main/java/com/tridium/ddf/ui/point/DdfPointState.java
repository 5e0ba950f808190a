/*
 * Saves and restores manager state in two stages: each hook first runs the inherited PointState
 * handling, then, only when the manager is a BDdfPointManager, hands the DDF-specific part to
 * DdfMgrStateUtil.
 */
package com.tridium.ddf.ui.point;

import com.tridium.ddf.ui.DdfMgrStateUtil;

import javax.baja.driver.ui.point.PointState;
import javax.baja.workbench.mgr.BAbstractManager;

/**
 * MgrState determines how the table and actions panes should be restored.
 */
public class DdfPointState 
  extends PointState
{
  /**
   * @see javax.baja.driver.ui.point.PointState#restoreForType(javax.baja.workbench.mgr.BAbstractManager)
   */
  protected void restoreForType(BAbstractManager manager) 
  {
    super.restoreForType(manager);
    // Any other manager type gets only the inherited restore.
    if (manager instanceof BDdfPointManager)
    {
      DdfMgrStateUtil.restoreState((BDdfPointManager)manager);
    }
  }

  /**
   * @see javax.baja.driver.ui.point.PointState#saveForType(javax.baja.workbench.mgr.BAbstractManager)
   */
  protected void saveForType(BAbstractManager manager) 
  {
    super.saveForType(manager);
    // As with restore, the inherited save runs for every manager before this DDF-only step.
    if (manager instanceof BDdfPointManager)
    {
      DdfMgrStateUtil.saveState((BDdfPointManager)manager);
    }
  }
}
