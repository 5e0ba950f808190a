package com.tridium.rdb.util.history;

import com.tridium.rdb.util.BRdbmsUpdater;

import javax.baja.job.BJob;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryUnicodeUpdater is the history implementation of the current
 * Unicode character storage policy update utility.
 */
public class BHistoryUnicodeUpdater
  extends BRdbmsUpdater
{  
//////////////////////////////////////////////////////////////////
// Framework Methods
//////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryUnicodeUpdater.class);

//////////////////////////////////////////////////////////////////
// Update
//////////////////////////////////////////////////////////////////
  
  /**
   * Return the relevant BUnicodeUpdateJob to provide update specific information
   * to the generic Update job.
   */
  public BJob getUpdateJob()
  {
    // Each call makes a new job bound to this updater, so no state is shared between runs.
    return new BHistoryUnicodeUpdateJob(this);
  }
}
