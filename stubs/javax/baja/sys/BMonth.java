// Stand-in for the framework core (javax.baja.sys): the months, ordinal 0 = january.
package javax.baja.sys;

public final class BMonth extends BFrozenEnum
{
  public static final int JANUARY = 0, FEBRUARY = 1, MARCH = 2, APRIL = 3, MAY = 4, JUNE = 5, JULY = 6,
    AUGUST = 7, SEPTEMBER = 8, OCTOBER = 9, NOVEMBER = 10, DECEMBER = 11;

  public static final BMonth january = new BMonth(JANUARY);
  public static final BMonth february = new BMonth(FEBRUARY);
  public static final BMonth march = new BMonth(MARCH);
  public static final BMonth april = new BMonth(APRIL);
  public static final BMonth may = new BMonth(MAY);
  public static final BMonth june = new BMonth(JUNE);
  public static final BMonth july = new BMonth(JULY);
  public static final BMonth august = new BMonth(AUGUST);
  public static final BMonth september = new BMonth(SEPTEMBER);
  public static final BMonth october = new BMonth(OCTOBER);
  public static final BMonth november = new BMonth(NOVEMBER);
  public static final BMonth december = new BMonth(DECEMBER);
  public static final BMonth DEFAULT = january;

  private static final BMonth[] ALL = { january, february, march, april, may, june, july, august, september, october, november, december };

  public static BMonth make(int ordinal) { return ALL[ordinal]; }
  public static BMonth make(String tag) { return (BMonth)january.getRange().get(tag); }

  /** The display tag cut to three letters, e.g. "Jan". */
  public String getShortDisplayTag(Context cx) { String t = getDisplayTag(cx); return Character.toUpperCase(t.charAt(0)) + t.substring(1, Math.min(3, t.length())); }
  /** The month of the year, 1 (january) to 12. */
  public int getMonthOfYear() { return getOrdinal() + 1; }
  public BMonth next() { return ALL[(getOrdinal() + 1) % 12]; }
  public BMonth prev() { return ALL[(getOrdinal() + 11) % 12]; }

  private BMonth(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMonth.class);
}
