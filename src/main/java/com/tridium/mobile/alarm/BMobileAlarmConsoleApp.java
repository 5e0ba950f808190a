/*
 * Describes the mobile alarm console web app: one shared composite icon for the app itself, a
 * separate icon and a lexicon-resolved name for the app listing, and the fixed license name it
 * reports.
 */
package com.tridium.mobile.alarm;

import com.tridium.mobile.BAbstractNiagaraMobileWebApp;

import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BMobileAlarmConsoleApp represents a web app for viewing
 * mobile alarms.
 */
public final class BMobileAlarmConsoleApp
  extends BAbstractNiagaraMobileWebApp
{

////////////////////////////////////////////////////////////////
// BIcon
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  /**
   * Standard alarm icon combined with the mobile badge; the one static value is shared by every
   * instance.
   */
  private static final BIcon icon =
    BIcon.make(BIcon.std("alarm.png"), BIcon.std("badges/mobile.png"));
  private static final BIcon appIcon =
    BIcon.make("module://mobile/rc/alarm/AlarmIcon.png");

  public String getAppDisplayName(Context cx)
  {
    // The alarmApp key is looked up in this type's module lexicon, using the caller's context so
    // the name can follow the user's locale.
    return Lexicon.make(getType().getModule(), cx).get("alarmApp");
  }

  public BIcon getAppDisplayIcon()
  {
    return appIcon;
  }

  @Override
  protected final String getAppLicenseName()
  {
    return "alarm";
  }

//////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobileAlarmConsoleApp.class);
}
