/*
 * Supplies the alarm-specific parts of a select-app view. A BQL query lists each alarm console
 * recipient's display name and nav ord, and lexicon text gives the title and the empty-result
 * message. The view is tied to the alarm console app type.
 */
package com.tridium.mobile.alarm;

import com.tridium.mobile.util.BMobileSelectAppView;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * This view allows a user to select an alarm app from the set of applications
 * on this station.
 */
public final class BMobileSelectAlarmConsoleAppView
  extends BMobileSelectAppView
{

  /**
   * Single shared instance of this stateless view.
   */
  public static final BMobileSelectAlarmConsoleAppView INSTANCE = new BMobileSelectAlarmConsoleAppView();

  @Override
  protected String getQueryOrd(Context cx)
  {
    // The search starts at the station root slot, so recipients anywhere below it match. It
    // returns displayName and navOrd columns.
    return "station:|slot:/|bql:select displayName, navOrd from alarm:ConsoleRecipient stop";
  }

  @Override
  protected String getTitle(Context cx)
  {
    // Title and empty message both come from this view's module lexicon with the caller's context.
    return Lexicon.make(TYPE.getModule(), cx).get("alarm.select.title");
  }

  @Override
  protected String getNoneFoundMessage(Context cx)
  {
    return Lexicon.make(TYPE.getModule(), cx).get("alarm.select.noneFound");
  }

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
  public static final Type TYPE = Sys.loadType(BMobileSelectAlarmConsoleAppView.class);
}
