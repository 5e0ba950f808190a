/*
 * Builds the list from which a user picks a composite schedule to open. It reuses the inherited
 * select view and supplies only its title, its message for an empty result and its query. Both
 * texts come from the module lexicon under the caller's context.
 */
package com.tridium.mobile.schedule;

import com.tridium.mobile.util.BMobileSelectAppView;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Creates a list of schedules from which to launch a schedule editor.
 *
 */
public final class BMobileSelectScheduleAppView
  extends BMobileSelectAppView
{

////////////////////////////////////////////////////////////////
// Factories and constructors
////////////////////////////////////////////////////////////////

public static final BMobileSelectScheduleAppView INSTANCE = new BMobileSelectScheduleAppView();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BMobileSelectScheduleAppView.class);

  @Override
  public Type getMobileAppType() {
    // Ties the select view to the schedule app type, like the schedule view itself.
    return BMobileScheduleApp.TYPE;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  @Override
  protected String getTitle(final Context cx) {
    return Lexicon.make(TYPE.getModule(), cx).get("schedule.select.title");
  }

  @Override
  protected String getNoneFoundMessage(final Context cx) {
    return Lexicon.make(TYPE.getModule(), cx).get("schedule.select.noneFound");
  }

  @Override
  protected String getQueryOrd(final Context cx) {
    // BQL query rooted at the station's root slot that returns the displayName and navOrd of each
    // schedule:CompositeSchedule component.
    return "station:|slot:/|bql:select displayName, " +
      "navOrd from  schedule:CompositeSchedule stop";
  }

}
