package com.tridium.platform.time;

import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.timezone.TimeZoneUtil;

import java.util.Locale;

import javax.baja.platform.time.TimeManager;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Sys;
import javax.baja.timezone.TimeZoneDatabase;

/**
 * PlatformTimeManager provides methods for querying, setting, and saving
 * the time zone and locale of the platform.
 */
public class PlatformTimeManager implements TimeManager
{
  /**
   * Creates a new PlatformTimeManager.
   */
  private PlatformTimeManager()
  {
    // The service is polled on construction, so every make() call returns a manager over freshly
    // read platform properties.
    loadProperties();
  }
  
  /**
   * Creates a new PlatformTimeManager.
   */
  public static PlatformTimeManager make()
  {
    return new PlatformTimeManager();
  }
  
  /**
   * Returns true if the current platform can support the specified
   * time zone.  A lot of platforms are not able to support all of
   * the daylight savings time adjustment schemes.
   */
  @Override
  public boolean isTimeZoneSupported(String tzId)
  {
    try
    {
      // Any failure, such as an unknown id or no platform service, is reported as unsupported
      // rather than thrown.
      return TimeZoneUtil.isSupported(
        TimeZoneDatabase.getTimeZone(tzId), 
        getSystemPlatformService().getTimezoneDayModeSupport());
    }
    catch (Exception ex)
    {
      return false;
    }
  }
  
  @Override
  public boolean setTimeZone(String tzId)
  {
    return setTimeZone(tzId, false);
  }
  
  @Override
  public boolean setTimeZone(String tzId, boolean allowUTC)
  {
    // A null station, a read-only service, or an unsupported zone without allowUTC all refuse the
    // change before anything is written.
    if (Sys.getStation() == null || 
        getSystemPlatformService().getIsServiceReadonly() ||
        ((!isTimeZoneSupported(tzId)) && 
         !(allowUTC))) 
    {
      return false;
    }
    
    try
    {
      // With allowUTC set, an unsupported zone is still passed through; any exception from the
      // lookup or the write turns into false.
      getSystemPlatformService().setTimeZone(TimeZoneDatabase.getTimeZone(tzId));
      return true; // success!
    }
    catch (Exception ex)
    {
      return false;
    }
  }
  
  /**
   * Returns the locale currently used by the platform.
   */
  @Override
  public String getLocale()
  {
    return getSystemPlatformService().getLocale();
  }
  
  /**
   * Sets the locale.
   */
  @Override
  public boolean setLocale(String newLocale)
  {
    BSystemPlatformService platService = getSystemPlatformService();
    // The facets of the locale property bound the accepted length; a missing or non-integer facet
    // leaves that bound at -1, meaning unchecked.
    BFacets facets = platService.getProperty("locale").getFacets();
    int min = -1;
    int max = -1;
    try
    {
      // first try to get the min
      BInteger minFacet = (BInteger) facets.get("min");
      if( minFacet != null ) min = minFacet.getInt();
    }
    catch( Exception ignore )
    {
    }
    try
    {
      // then try to get the max
      BInteger maxFacet = (BInteger) facets.get("fieldWidth");
      if( maxFacet != null ) { max = maxFacet.getInt(); }
    }
    catch( Exception ignore )
    {
    }
    
    // A null newLocale throws here; an empty string passes only when no min facet above zero is
    // set.
    int len = newLocale.length();
    if( min != -1 && len < min )
    {
      return( false );
    }
    
    if( max != -1 && len > max)
    {
      return( false );
    }
    
    // The string must match Locale.toString() exactly, so "en_US" matches but "en-US" does not.
    Locale[] availableLocales = Locale.getAvailableLocales();
    boolean foundLocale = false;
    for (Locale locale : availableLocales) {
      if (locale.toString().equals(newLocale)) {
        foundLocale = true;
      }
    }

    if( !foundLocale )
    {
      return( false );
    }
    
    platService.setLocale( newLocale );
    
    return( true );
  }
  
  /**
   * Saves the platform API properties.
   */
  @Override
  public void saveProperties()
  {
    // Changes made through the setters are written out only when this is called.
    getSystemPlatformService().savePlatformServiceProperties();
  }

  private BSystemPlatformService getSystemPlatformService()
  {
    return (BSystemPlatformService)Sys.getService( BSystemPlatformService.TYPE );
  }
  
  private void loadProperties()
  {
    getSystemPlatformService().poll();
  }
}
