package com.tridium.history.rollup;

import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BAbsTime;

/**
 * RollupValue accumulates history records into a single rollup record.
 *
 */
public interface RollupValue 
{
    /** 
     * Add a record to the rollup.
     */
    public void addElement(BHistoryRecord value);
    
    /** 
     * Get the rollup record for the given time span.
     */
    public BHistoryRecord getValue(BAbsTime startTime, BAbsTime endTime);
    
    /**
     * Clear the accumulated values.
     */
    public void reset();
    
}
