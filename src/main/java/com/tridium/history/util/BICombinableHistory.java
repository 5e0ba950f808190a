package com.tridium.history.util;

import javax.baja.collection.BITable;
import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Interface exposed by history collections which can be combined.
 * Combined means the history collection can produce/return a new
 * history collection which corresponds to the intersection of two
 * existing history collections.
 * 
 *
 */
public interface BICombinableHistory<T extends BHistoryRecord, C>
    extends BITable<T> {
  
  /** The Type of this interface. */
  public static final Type TYPE = Sys.loadType(BICombinableHistory.class);

  /** Is this BICombinableHistory empty (has 0 rows). */
  public boolean isEmpty();

  /** Return the timestamp for the most recent history record. */  
  public BAbsTime lastTimestamp();

  /**
   * Return a new BICombinableHistory which is the intersection of
   * this BICombinableHistory and the BICombinableHistory of the
   * type 'C' passed in.
   * 
   * @param history BICombinableHistory to intersect with
   * @return combined history
   */
  public BICombinableHistory<T, C> combine(C history);
}
