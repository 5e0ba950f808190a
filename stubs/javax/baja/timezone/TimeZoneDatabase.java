// Stand-in for the framework's time zone database (javax.baja.timezone): the zones of the Java
// runtime's database, by id.
package javax.baja.timezone;

public final class TimeZoneDatabase
{
  private TimeZoneDatabase() {}

  /** The ids of every zone the database holds, sorted. */
  public static String[] getAllSupportedZoneIds()
  {
    String[] ids = java.util.TimeZone.getAvailableIDs();
    java.util.Arrays.sort(ids);
    return ids;
  }

  public static BTimeZone getTimeZone(String id) { return BTimeZone.make(id); }

  /** The database. */
  public static TimeZoneDatabase get() { return INSTANCE; }
  private static final TimeZoneDatabase INSTANCE = new TimeZoneDatabase();

  /** Whether the database holds a zone of the id. */
  public static boolean isZoneIdSupported(String id) { return id != null && java.util.Arrays.asList(java.util.TimeZone.getAvailableIDs()).contains(id); }

  /** Every zone the database holds. */
  public BTimeZone[] getTimeZones() { return java.util.Arrays.stream(getAllSupportedZoneIds()).map(BTimeZone::make).toArray(BTimeZone[]::new); }
}
