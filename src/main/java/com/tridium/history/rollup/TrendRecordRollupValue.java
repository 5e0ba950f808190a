package com.tridium.history.rollup;

import javax.baja.history.BHistoryRecord;
import javax.baja.history.BTrendFlags;
import javax.baja.history.BTrendRecord;
import javax.baja.status.BStatus;

/**
 * TrendRecordRollupValue is the base class for a 
 * RollupValue implementation which accepts only 
 * BTrendRecord objects and supports trend flags and
 * status filtering.
 *
 */
public abstract class TrendRecordRollupValue implements RollupValue
{
  
  public TrendRecordRollupValue() {}
  
  public TrendRecordRollupValue(BStatus excludeStatus, BTrendFlags excludeFlags, BTrendFlags excludeMergeFlags)
  {
    // A null argument keeps the corresponding default declared below, so callers may override only
    // some filters.
    if (excludeStatus != null)     this.excludeStatus = excludeStatus;
    if (excludeFlags != null)      this.excludeFlags = excludeFlags;
    if (excludeMergeFlags != null) this.excludeMergeFlags = excludeMergeFlags;
  }
  
  /**
   * Return true if the trend flags and status are 
   * included in rollup and statistics.
   */
  public boolean includeElement(BStatus statusFlags, BTrendFlags trendFlags) 
  {
    boolean status = true;
    boolean tf = true;
    // A null status or null flags is treated as passing that check; any shared bit with the
    // exclusion mask rejects the element.
    if (statusFlags != null) { status = ((excludeStatus.getBits() & statusFlags.getBits()) == 0); }
    if (trendFlags != null)  { tf = ((excludeFlags.getBits() & trendFlags.getBits()) == 0); }
    return status && tf;
  }

  /**
   * Clear any flags which should not be aggregated with
   * merged values.
   */
  public BTrendFlags mergeFlags(BTrendFlags flags)
  {
    // Keeps only the excluded bits actually set, then XOR clears exactly those from the original,
    // so the result equals flags with the excluded bits removed.
    int val = excludeMergeFlags.getBits() & flags.getBits();
    val = val ^ flags.getBits();
    return BTrendFlags.make(val);
  }

  /**
   * Add an element to rollup if it passes filtering.
   */
  public final synchronized void addElement(BHistoryRecord rec)
  {
    // Records that are not trend records are silently ignored, never passed to the subclass.
    if ((rec instanceof BTrendRecord) &&
      (includeElement(((BTrendRecord)rec).getStatus(), ((BTrendRecord)rec).getTrendFlags())))
    {
      doAddElement(rec);
    }
  }
  
  /**
   * Add an element to rollup.
   */
  protected abstract void doAddElement(BHistoryRecord rec);
  
  /**
   * Default status exclusion mask; the hidden trend flag is excluded by default both from rollups
   * and from merged flags.
   */
  BStatus     excludeStatus     = BStatus.make(23);
  BTrendFlags excludeFlags      = BTrendFlags.hidden;
  BTrendFlags excludeMergeFlags = BTrendFlags.hidden;
}
