// Stand-in for the framework core (javax.baja.sys): the days of the week, ordinal 0 = sunday.
package javax.baja.sys;

public final class BWeekday extends BFrozenEnum
{
  public static final int SUNDAY = 0, MONDAY = 1, TUESDAY = 2, WEDNESDAY = 3, THURSDAY = 4, FRIDAY = 5, SATURDAY = 6;

  public static final BWeekday sunday = new BWeekday(SUNDAY);
  public static final BWeekday monday = new BWeekday(MONDAY);
  public static final BWeekday tuesday = new BWeekday(TUESDAY);
  public static final BWeekday wednesday = new BWeekday(WEDNESDAY);
  public static final BWeekday thursday = new BWeekday(THURSDAY);
  public static final BWeekday friday = new BWeekday(FRIDAY);
  public static final BWeekday saturday = new BWeekday(SATURDAY);
  public static final BWeekday DEFAULT = sunday;
  /** The first three letters of the day's name ("Mon"). */
  public String getShortDisplayTag(Context cx) { String t = getDisplayTag(cx); return t.length() > 3 ? t.substring(0, 1).toUpperCase() + t.substring(1, 3) : t; }

  private static final BWeekday[] ALL = { sunday, monday, tuesday, wednesday, thursday, friday, saturday };

  /**
   * An ordinal outside 0..6 ends in an ArrayIndexOutOfBoundsException from the array in this stub,
   * where the framework's frozen enums throw InvalidEnumException.
   */
  public static BWeekday make(int ordinal) { return ALL[ordinal]; }
  public static BWeekday make(String tag) { return (BWeekday)sunday.getRange().get(tag); }

  public BWeekday next() { return ALL[(getOrdinal() + 1) % 7]; }
  public BWeekday prev() { return ALL[(getOrdinal() + 6) % 7]; }

  private BWeekday(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWeekday.class);
}
