/*
 * Views one job service by placing a new BJobMonitorPane, filtered to that service, inside a
 * titled pane as the view's content. Each value load builds and installs a fresh pane.
 */
package com.tridium.workbench.job;

import javax.baja.job.BJobService;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.util.BTitlePane;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BJobServiceManager is the main view on a job service.
 *
 */
public class BJobServiceManager
  extends BWbComponentView
{

////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  /**
   * Type.
   */
  public static final Type TYPE = Sys.loadType(BJobServiceManager.class);

  /**
   * loadValue
   */
  public void doLoadValue(BObject obj, Context cx)
  {
    // The loaded value must be a BJobService, or the cast throws. The filter is set before the
    // pane is placed in the view, so it is already in effect when the pane starts and reloads.
    BJobService service = (BJobService)obj;
    monitorPane = new BJobMonitorPane();
    monitorPane.filterService = service;
    setContent(new BTitlePane("Job Service", monitorPane));
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  BJobMonitorPane monitorPane;

}
