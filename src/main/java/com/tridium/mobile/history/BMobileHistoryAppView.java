/*
 * Renders the navigation page of the mobile history app from a fixed Velocity template. It adds no
 * view info JSON of its own, unlike the chart and table views, and the history app's getAgents
 * lifts it to the top of the agent list.
 */
package com.tridium.mobile.history;

import com.tridium.mobile.BVelocityMobileAppView;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.WebOp;

/**
 * Provides a mobile navigation view for histories.
 *
 */
public final class BMobileHistoryAppView
  extends BVelocityMobileAppView
{

////////////////////////////////////////////////////////////////
// Factories and constructors
////////////////////////////////////////////////////////////////

  public static final BMobileHistoryAppView INSTANCE = new BMobileHistoryAppView();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobileHistoryAppView.class);

  @Override
  public Type getMobileAppType() {
    // Links this view to the history app type.
    return BMobileHistoryApp.TYPE;
  }

  @Override
  public BOrd getTemplateFileOrd(final WebOp op) {
    return BOrd.make("module://mobile/rc/history/nav/historyNav.vm");
  }
}
