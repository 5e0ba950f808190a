package com.tridium.workbench.kiosk;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebProfileConfig;

/**
 * BKioskProfileConfig is a user's mix-in naming the kiosk profile (the workbench profile of a
 * kiosk display) the user gets.
 */
public class BKioskProfileConfig
  extends BWebProfileConfig
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BKioskProfileConfig.class);
}
