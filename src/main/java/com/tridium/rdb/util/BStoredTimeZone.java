package com.tridium.rdb.util;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An enumeration of the different types of timezone values to be used
 * when displaying the result of BStamp values from a database query
 *   
 */
public final class BStoredTimeZone extends BFrozenEnum
{
  /////////////////////////////////////////////////
  // Static
  /////////////////////////////////////////////////
  
  public static final int STATION_TIME_ZONE = 0;
  public static final int HISTORY_CONFIG_TIME_ZONE = 1;

  /**
   * The ordinal constants above must match these instances; stationTimeZone also serves as the
   * lookup point for the range in make.
   */
  public static final BStoredTimeZone stationTimeZone = new BStoredTimeZone(STATION_TIME_ZONE);
  public static final BStoredTimeZone historyConfigTimeZone = new BStoredTimeZone(HISTORY_CONFIG_TIME_ZONE);

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BStoredTimeZone.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public static BStoredTimeZone make(int ordinal)
  {
    // The false argument makes an unknown ordinal fail instead of being added to the range.
    return (BStoredTimeZone)stationTimeZone.getRange().get(ordinal, false);
  }

  public static BStoredTimeZone make(String tag)
  {
    return (BStoredTimeZone)stationTimeZone.getRange().get(tag);
  }
  
  /////////////////////////////////////////////////
  // Constructor
  /////////////////////////////////////////////////

  private BStoredTimeZone(int ordinal)
  {
    super(ordinal);
  }

  public static final BStoredTimeZone DEFAULT = stationTimeZone;
}
