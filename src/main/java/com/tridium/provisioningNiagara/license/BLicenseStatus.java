package com.tridium.provisioningNiagara.license;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An enumeration of possible license statuses of a station.
 */
public final class BLicenseStatus
  extends BFrozenEnum
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off

  /**
   * The unknown status is used prior to updates being attempted.
   * @see #unknown
   */
  public static final int UNKNOWN = 0;
  
  /**
   * The up to date status is used when all available updates
   * for the station are complete and no other update action is required.
   * @see #upToDate
   */
  public static final int UP_TO_DATE = 1;
  
  /**
   * The out of date status is used when a station has licenses
   * that are outdated and should be updated.
   * @see #outOfDate
   */
  public static final int OUT_OF_DATE = 2;
  
  /**
   * The unknown status is used prior to updates being attempted.
   * @see #UNKNOWN
   */
  public static final BLicenseStatus unknown = new BLicenseStatus(UNKNOWN);
  
  /**
   * The up to date status is used when all available updates
   * for the station are complete and no other update action is required.
   * @see #UP_TO_DATE
   */
  public static final BLicenseStatus upToDate = new BLicenseStatus(UP_TO_DATE);
  
  /**
   * The out of date status is used when a station has licenses
   * that are outdated and should be updated.
   * @see #OUT_OF_DATE
   */
  public static final BLicenseStatus outOfDate = new BLicenseStatus(OUT_OF_DATE);
  
  /**
   * Factory method to get a BLicenseStatus instance.
   */
  public static BLicenseStatus make(int ordinal)
  {
    // Looks up the ordinal in the enum's range. Valid ordinals are 0 to 2.
    return (BLicenseStatus)unknown.getRange().get(ordinal, false);
  }
  
  /**
   * Factory method to get a BLicenseStatus instance.
   */
  public static BLicenseStatus make(String tag)
  {
    // Looks up the value by its tag name: unknown, upToDate or outOfDate.
    return (BLicenseStatus)unknown.getRange().get(tag);
  }
  
  private BLicenseStatus(int ordinal)
  {
    super(ordinal);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLicenseStatus.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
//@formatter:on

  /**
   * Range defaults to unknown.
   */
  public static final BLicenseStatus DEFAULT = unknown;

}
