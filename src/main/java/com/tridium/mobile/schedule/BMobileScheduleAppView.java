/*
 * Renders the mobile schedule page from a fixed Velocity template and links itself to the schedule
 * app type, adding no view info JSON of its own.
 */
package com.tridium.mobile.schedule;

import com.tridium.mobile.BVelocityMobileAppView;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.WebOp;

/**
 * View for the mobile schedule app.
 *
 */
public final class BMobileScheduleAppView
  extends BVelocityMobileAppView
{

////////////////////////////////////////////////////////////////
// Factories and constructors
////////////////////////////////////////////////////////////////

public static final BMobileScheduleAppView INSTANCE = new BMobileScheduleAppView();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BMobileScheduleAppView.class);

  @Override
  public Type getMobileAppType() {
    // Links this view to the schedule app type, as the schedule select view also does.
    return BMobileScheduleApp.TYPE;
  }

  @Override
  public BOrd getTemplateFileOrd(final WebOp op) {
    // The same template file is returned for every request.
    return BOrd.make("module://mobile/rc/schedule/schedule.vm");
  }
}
