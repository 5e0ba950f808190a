// Stand-in for the framework core (javax.baja.sys): a calendar date (year, month, day), encoded
// as yyyy-MM-dd.
package javax.baja.sys;

import java.time.LocalDate;

public final class BDate
  extends BSimple
  implements Comparable<BDate>
{
  public static BDate make(int year, BMonth month, int day)
  {
    return new BDate(LocalDate.of(year, month.getOrdinal() + 1, day));
  }

  /** The date of an absolute time. */
  public static BDate make(BAbsTime t) { return make(t.getYear(), t.getMonth(), t.getDay()); }

  public static BDate today() { return make(BAbsTime.now()); }

  private BDate(LocalDate d) { this.d = d; }

  public int getYear() { return d.getYear(); }
  public BMonth getMonth() { return BMonth.make(d.getMonthValue() - 1); }
  public int getDay() { return d.getDayOfMonth(); }
  public BWeekday getWeekday() { return BWeekday.make(d.getDayOfWeek().getValue() % 7); }

  public BDate nextDay() { return new BDate(d.plusDays(1)); }
  public BDate prevDay() { return new BDate(d.minusDays(1)); }

  public boolean isBefore(BDate o) { return d.isBefore(o.d); }
  public boolean isAfter(BDate o) { return d.isAfter(o.d); }
  public int compareTo(BDate o) { return d.compareTo(o.d); }

  @Override
  public String encodeToString() { return d.toString(); }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    try { return new BDate(LocalDate.parse(s.trim())); }
    catch (RuntimeException e) { throw new java.io.IOException("bad date: " + s); }
  }

  @Override
  public Type getType() { return TYPE; }

  public static final BDate DEFAULT = new BDate(LocalDate.of(1970, 1, 1));
  /** The date of no date set (the default). */
  public static final BDate NULL = DEFAULT;
  public static final Type TYPE = Sys.loadType(BDate.class);

  private final LocalDate d;
}
