package com.tridium.rdb.util.history;

import com.tridium.rdb.util.BRdbmsUpdater;
import com.tridium.rdb.util.BStoredTimeZone;

import javax.baja.job.BJob;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Used to update between policies which use different timezones.
 *
 */
public class BHistoryTimezoneUpdater
  extends BRdbmsUpdater
{
///////////////////////////////////////////////////////////////////
// Properties
///////////////////////////////////////////////////////////////////
  
  /**
   * The timestamp storage policy currently used by the database.
   */
  public static final Property currentTimestampStoragePolicy = 
    newProperty(0, BStoredTimeZone.historyConfigTimeZone, null);
  
/////////////////////////////////////////////////////////////////////
// Static
//////////////////////////////////////////////////////////////////

  /** 
   * Get the currentTimestampStoragePolicy property.
   */
  public BStoredTimeZone getCurrentTimestampStoragePolicy() { return (BStoredTimeZone) get(currentTimestampStoragePolicy); }
  
  /**
   * Set the currentTimestampStoragePolicy property.
   */
  public void setCurrentTimestampStoragePolicy(BStoredTimeZone v) { set(currentTimestampStoragePolicy, v, null); }
  
  /**
   * Return type for expected type reference.
   */
  public Type getType() { return TYPE; }
  /**
   * The policy defaults to historyConfigTimeZone; it must be set to the database's real policy
   * before the job runs, because the job reads it to decide each table's source zone.
   */
  public static final Type TYPE = Sys.loadType(BHistoryTimezoneUpdater.class);

//////////////////////////////////////////////////////////////////
// Framework Methods
//////////////////////////////////////////////////////////////////

  /**
   * Return a BHistoryTimezoneUpdateJob for performing the update.
   */
  protected BJob getUpdateJob()
  {
    // The job casts this updater back to BHistoryTimezoneUpdater to read the current policy, so
    // subclasses must keep that type.
    return new BHistoryTimezoneUpdateJob(this);
  }
}
