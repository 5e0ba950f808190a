// Stand-in for the platform API's time manager (javax.baja.platform.time.TimeManager): time zone
// and locale settings of a platform.
package javax.baja.platform.time;

public interface TimeManager
{
  boolean isTimeZoneSupported(String tzId);
  boolean setTimeZone(String tzId);
  boolean setTimeZone(String tzId, boolean allowUTC);
  String getLocale();
  boolean setLocale(String newLocale);
  /** Write the changed settings to the platform. */
  void saveProperties();
}
