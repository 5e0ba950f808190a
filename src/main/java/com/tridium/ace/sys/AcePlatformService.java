/*
 * Constants for reading a platform's properties by slot number and for driving a firmware upgrade:
 * slot indices for readProperties, the upgrade state values and the error codes an upgrade can
 * report. errorToString, the one method, turns an error code into its constant's name for log or
 * message text.
 */
package com.tridium.ace.sys;

public class AcePlatformService
{
  /**
   * readProperties slot configuration
   */
  public static final int SLOT_PLATFORM_ID = 2;
  public static final int SLOT_PLATFORM_VERSION = 3;
  public static final int SLOT_SERIAL_NUM = 4;
  public static final int SLOT_MEMORY_FREE = 5;
  public static final int SLOT_MEMORY_TOTAL = 6;
  public static final int SLOT_MAX_SEGMENT_SIZE = 7;
  public static final int SLOT_UPGRADE_COMMAND = 8;
  public static final int SLOT_UPGRADE_STATE = 9;
  public static final int SLOT_SEG_WRITTEN = 10;
  public static final int SLOT_SEG_PROCESSED = 11;
  public static final int SLOT_UPGRADE_ERROR = 12;

  /**
   * Firmware Upgrade States
   */
  public static final int FMW_UP_REST = 0;
  /**
   * State values and error codes both use 1 to 4, so a raw int must be known to be an error before
   * errorToString names it. For example, state 1 would come back as FMW_INVALID_STATE.
   */
  public static final int FMW_UP_INIT = 1;
  public static final int FMW_UP_DOWNLOAD = 2;
  public static final int FMW_UP_UPGRADE = 3;
  public static final int FMW_UP_ERROR = 4;

  /**
   * Firmware Upgrade Errors
   */
  public static final int FMW_INVALID_STATE = 1;
  public static final int FMW_INIT_ERROR = 2;
  public static final int FMW_SEGMENT_ERROR = 3;
  public static final int FMW_UPGRADE_ERROR = 4;

  /**
   * Returns the name of a firmware upgrade error code, or the number itself if unknown.
   */
  public static String errorToString(int err)
  {
    switch(err)
    {
      case FMW_INVALID_STATE:
        return "FMW_INVALID_STATE";
      case FMW_INIT_ERROR:
        return "FMW_INIT_ERROR";
      case FMW_SEGMENT_ERROR:
        return "FMW_SEGMENT_ERROR";
      case FMW_UPGRADE_ERROR:
        return "FMW_UPGRADE_ERROR";
      // Unknown codes come back as decimal text, so 7 gives "7" and the result is never null.
      default:
        return Integer.toString(err);
    }
  }
}
