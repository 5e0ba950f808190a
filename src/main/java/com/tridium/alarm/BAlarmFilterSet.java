package com.tridium.alarm;

import com.tridium.bql.filter.BFilterSet;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmFilterSet is the filter set of an alarm console: one entry for each
 * filterable property of the alarm records; the active entries make the
 * predicate of the console's alarm query.
 */
public class BAlarmFilterSet
  extends BFilterSet
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmFilterSet.class);
}
