/*
 * Accumulates count, sum, minimum and maximum over numeric trend records and emits them, with
 * their average, as a BHistoryRollupRecord for a time span; reset clears the totals between spans.
 */
package com.tridium.history.rollup;

import javax.baja.history.BHistoryRecord;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BTrendFlags;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;

/**
 * CollectiveRollupValue implementation of RollupValue.
 * CollectiveRollupValue may be used to represent statistical summary values for a collection of TrendRecords.
 *
 */
public class CollectiveRollupValue 
    extends TrendRecordRollupValue
{
    public CollectiveRollupValue()
    {}
    
    public CollectiveRollupValue( BStatus        excludeStatus,
                                  BTrendFlags    exclude,
                                  BTrendFlags    excludeMergeFlags )
    {
        super( excludeStatus, exclude, excludeMergeFlags );
    }
    
    protected synchronized void doAddElement(BHistoryRecord rec)
    {
        // Records that are not numeric trend records are skipped and do not change the count.
        if (rec instanceof BNumericTrendRecord)
        {
            double val = ((BNumericTrendRecord)rec).getValue();
            // The first value seeds both min and max, so a series like -3, -7 gives max -3 rather
            // than a leftover 0.
            if(firstElement)
            {
                max = val;
                min = val;
                firstElement = false;
            }
            else
            {
                if(val > max)
                    max = val;
                if(val < min)
                    min = val;
            }
            
            sum += val;
            count++;
         }
    }
    
    public BHistoryRecord getValue(BAbsTime startTime, BAbsTime endTime)
    {
        // Average is sum over count; for example, values 5, 2, 9 give sum 16, count 3 and avg
        // about 5.33, and with no values it is 0 rather than a division by zero.
        return new BHistoryRollupRecord(startTime, endTime, count, min, max, (count > 0 ? sum/(double)count : 0), sum);
    }
    
    public synchronized void reset()
    {
        sum = 0;
        count = 0;
        max = 0;
        min = 0;
        firstElement = true;
    }
    
    private double    sum = 0;
    private int       count = 0;
    private double          min;
    private double          max;
    private boolean       firstElement = true;
}
