package com.tridium.mobile.alarm;

import com.tridium.mobile.BVelocityMobileAppView;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.WebOp;

/**
 * BMobileAlarmConsoleAppView is the default view for the BMobileAlarmConsoleApp.
 */
public final class BMobileAlarmConsoleAppView
  extends BVelocityMobileAppView
{

  public static final BMobileAlarmConsoleAppView INSTANCE = new BMobileAlarmConsoleAppView();

  /**
   * Always returns true so the view is kept alive.
   */
  @Override
  public boolean keepViewAlive() { return true; }

  /**
   * Returns the Velocity template for the alarm console.
   */
  @Override
  public BOrd getTemplateFileOrd(WebOp op)
  {
    return BOrd.make("module://mobile/rc/alarm/alarm.vm");
  }


//////////////////////////////////////////////////////////////
// BVelocityMobileAppView
////////////////////////////////////////////////////////////////

  @Override
  public Type getMobileAppType()
  {
    return BMobileAlarmConsoleApp.TYPE;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobileAlarmConsoleAppView.class);
}
