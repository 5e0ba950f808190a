/*
 * Edits the date part of a BAbsTime as yyyy-mm-dd: toText remembers the loaded time, and fromText
 * combines the typed year, month and day with that time's hour, minute, second, millisecond and
 * zone.
 */
package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDateFE edits the date of a BAbsTime as "yyyy-mm-dd"; the time of day and the time zone of the
 * value loaded are kept.
 */
public class BDateFE
  extends BTextFieldFE
{
  public BDateFE() {}

  public BDateFE(BAbsTime value)
  {
    loadValue(value);
  }

  @Override
  protected String toText(BObject value, Context cx)
  {
    loaded = (BAbsTime)value;
    // BMonth ordinals start at 0, so 5 March 2024 shows as 2024-03-05.
    return String.format("%04d-%02d-%02d", loaded.getYear(), loaded.getMonth().getOrdinal() + 1, loaded.getDay());
  }

  @Override
  protected BObject fromText(String s, Context cx)
  {
    String[] p = s.split("-");
    if (p.length != 3) throw new IllegalArgumentException("not a date (yyyy-mm-dd): " + s);
    int year = Integer.parseInt(p[0]), month = Integer.parseInt(p[1]), day = Integer.parseInt(p[2]);
    if (month < 1 || month > 12 || day < 1 || day > 31) throw new IllegalArgumentException("not a date (yyyy-mm-dd): " + s);
    // With nothing loaded, the current time supplies the time of day and zone.
    BAbsTime t = loaded == null ? BAbsTime.make() : loaded;
    // month - 1 turns the typed 1..12 back into a BMonth ordinal.
    return BAbsTime.make(year, BMonth.make(month - 1), day, t.getHour(), t.getMinute(), t.getSecond(), t.getMillisecond(), t.getTimeZone());
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDateFE.class);

  private BAbsTime loaded;
}
