/*
 * Holds the user preferences a station copy reads: file and directory exclude pattern strings,
 * plus three switches for copying alarm, history and data recovery content from a remote station.
 * Each value is a property with a typed getter and setter. make() loads one instance lazily and
 * caches it in a static field, so every caller shares the same preferences object.
 */
package com.tridium.platDaemon.ui.stationtransfer;

import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.options.BUserOptions;

/**
 * The options used by BStationCopier for preferences,
 * file and directory exclude lists
 */
public class BStationCopierOptions
        extends BUserOptions
{

  public String getFilePatternExcludeList() { return getString(filePatternExcludeList); }
  public void setFilePatternExcludeList(String v) { setString(filePatternExcludeList, v, null); }
  /**
   * The default string holds four space-separated patterns, while the directory list below
   * defaults to empty.
   */
  public static final Property filePatternExcludeList = newProperty(0,
      "*.lock console.* config.bog.b* config_backup*",
      null);

  public String getDirectoryPatternExcludeList() { return getString(directoryPatternExcludeList); }
  public void setDirectoryPatternExcludeList(String v) { setString(directoryPatternExcludeList, v, null); }
  public static final Property directoryPatternExcludeList = newProperty(0, "", null);

  public boolean getCopyRemoteStationAlarmData() { return getBoolean(copyRemoteStationAlarmData); }
  public void setCopyRemoteStationAlarmData(boolean v) { setBoolean(copyRemoteStationAlarmData, v, null); }
  public static final Property copyRemoteStationAlarmData = newProperty(0, false, null);

  public boolean getCopyRemoteStationHistoryData() { return getBoolean(copyRemoteStationHistoryData); }
  public void setCopyRemoteStationHistoryData(boolean v) { setBoolean(copyRemoteStationHistoryData, v, null); }
  public static final Property copyRemoteStationHistoryData = newProperty(0, false, null);

  public boolean getCopyRemoteStationDataRecovery() { return getBoolean(copyRemoteStationDataRecovery); }
  public void setCopyRemoteStationDataRecovery(boolean v) { setBoolean(copyRemoteStationDataRecovery, v, null); }
  /**
   * Unlike the other two copy switches, this one carries the HIDDEN flag.
   */
  public static final Property copyRemoteStationDataRecovery = newProperty(Flags.HIDDEN, false, null);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationCopierOptions.class);

  public static BStationCopierOptions make()
  {
    // The first call loads the stored options for TYPE. Later calls return the cached object, so
    // changes made through its setters are seen by every later caller.
    if (BStationCopierOptions.options == null)
      BStationCopierOptions.options = (BStationCopierOptions)load(TYPE);
    return BStationCopierOptions.options;
  }

  private static BStationCopierOptions options;

}
