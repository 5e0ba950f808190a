// Stand-in for the query library's kinds of dynamic time range (com.tridium.bql.util): a named
// period relative to now, or "timeRange" for fixed bounds.
package com.tridium.bql.util;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BDynamicTimeRangeType extends BFrozenEnum
{
  public static final int ALL_TIME = 0;
  public static final int TODAY = 1;
  public static final int YESTERDAY = 2;
  public static final int LAST24_HOURS = 3;
  public static final int LAST7_DAYS = 4;
  public static final int MONTH_TO_DATE = 5;
  public static final int YEAR_TO_DATE = 6;
  public static final int TIME_RANGE = 7;

  public static final BDynamicTimeRangeType allTime = new BDynamicTimeRangeType(ALL_TIME);
  public static final BDynamicTimeRangeType today = new BDynamicTimeRangeType(TODAY);
  public static final BDynamicTimeRangeType yesterday = new BDynamicTimeRangeType(YESTERDAY);
  public static final BDynamicTimeRangeType last24Hours = new BDynamicTimeRangeType(LAST24_HOURS);
  public static final BDynamicTimeRangeType last7Days = new BDynamicTimeRangeType(LAST7_DAYS);
  public static final BDynamicTimeRangeType monthToDate = new BDynamicTimeRangeType(MONTH_TO_DATE);
  public static final BDynamicTimeRangeType yearToDate = new BDynamicTimeRangeType(YEAR_TO_DATE);
  public static final BDynamicTimeRangeType timeRange = new BDynamicTimeRangeType(TIME_RANGE);

  public static BDynamicTimeRangeType make(int ordinal) { return (BDynamicTimeRangeType)allTime.getRange().get(ordinal, false); }
  public static BDynamicTimeRangeType make(String tag) { return (BDynamicTimeRangeType)allTime.getRange().get(tag); }

  private BDynamicTimeRangeType(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDynamicTimeRangeType.class);

  public static final BDynamicTimeRangeType DEFAULT = allTime;
}
