/*
 * Exposes a universal input on the board as a read-only numeric counter that keeps a running total
 * and can publish either that total or a rate. Both read and doRecalculateRate go through
 * readNumericValue, which adds the board's count delta to the stored total. doRecalculateRate then
 * hands that total to the pluggable calculator held in rateCalc. outputSelect decides which of the
 * two paths calls readOk; the other path only updates properties.
 */
package com.tridium.ndio.point;

import com.tridium.ndio.enums.BNdioCounterSelectEnum;
import com.tridium.ndio.enums.BNdioPointTypeEnum;
import com.tridium.ndio.type.BAbstractRateType;
import com.tridium.ndio.type.BFixedWindowRateType;

import javax.baja.control.BNumericPoint;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLong;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public class BNdioCounterInputProxyExt
  extends BNdioUniversalInputProxyExt
{
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    public static final Property pointType = newProperty(Flags.READONLY, BNdioPointTypeEnum.counterInput, null);
    public BNdioCounterSelectEnum getOutputSelect() { return (BNdioCounterSelectEnum)get(outputSelect); }
    public void setOutputSelect(BNdioCounterSelectEnum v) { set(outputSelect, v, null); }
    /**
     * Selects whether read (count) or doRecalculateRate (rate) publishes the point value.
     */
    public static final Property outputSelect = newProperty(0, BNdioCounterSelectEnum.count, null);
    public long getTotal() { return getLong(total); }
    public void setTotal(long v) { setLong(total, v, null); }
    /**
     * Grows only by board deltas or is replaced through the set and reset actions.
     */
    public static final Property total = newProperty(Flags.READONLY, (long)0, null);
    public double getRate() { return getDouble(rate); }
    public void setRate(double v) { setDouble(rate, v, null); }
    /**
     * Holds the last non-null rate from the calculator, and is written even when outputSelect is
     * count.
     */
    public static final Property rate = newProperty(3, (double)0, null);
    public BTypeSpec getRateCalcType() { return (BTypeSpec)get(rateCalcType); }
    public void setRateCalcType(BTypeSpec v) { set(rateCalcType, v, null); }
    /**
     * The targetType facet limits choices to rate types; changing this spec swaps the rateCalc
     * instance in changed.
     */
    public static final Property rateCalcType = newProperty(0, BTypeSpec.make("ndio:FixedWindowRateType"), BFacets.make("targetType", BString.make("ndio:AbstractRateType")));
    public BAbstractRateType getRateCalc() { return (BAbstractRateType)get(rateCalc); }
    public void setRateCalc(BAbstractRateType v) { set(rateCalc, v, null); }
    public static final Property rateCalc = newProperty(Flags.READONLY, new BFixedWindowRateType(), null);
    public BAbsTime getRateCalcTime() { return (BAbsTime)get(rateCalcTime); }
    public void setRateCalcTime(BAbsTime v) { set(rateCalcTime, v, null); }
    public static final Property rateCalcTime = newProperty(3, BAbsTime.DEFAULT, null);

    public void reset() { invoke(reset, null, null); }
    public static final Action reset = newAction(0, null);
    public void set(BLong d) { invoke(set, d, null); }
    public static final Action set = newAction(0, BLong.make(0), null);
    public void recalculateRate() { invoke(recalculateRate, null, null); }
    /**
     * Each invocation reads the count and asks rateCalc for a rate.
     */
    public static final Action recalculateRate = newAction(4, null);

    //region Type

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BNdioCounterInputProxyExt.class);

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    @Override
    public boolean isParentLegal(BComponent parent)
    {
        // The parent must pass the base check and also be a numeric point.
        if (super.isParentLegal(parent))
           if (parent instanceof BNumericPoint) return true;
        return false;
    }

    public BReadWriteMode getMode() { return BReadWriteMode.readonly; }

    public void changed(Property prop, Context cx)
    {
        super.changed(prop, cx);
        
        // Changes made while the component is not running leave rateCalc as it is.
        if (isRunning())
        {
            if (prop.equals(rateCalcType))
            {
                BAbstractRateType type = (BAbstractRateType)getRateCalcType().getInstance();
                // The old calculator is cleaned up before it is replaced, and the new one is
                // initialized only after it is installed as rateCalc.
                getRateCalc().cleanupType();
                setRateCalc(type);
                getRateCalc().initType();
                // The published value came from the old setup, so it is marked stale until the
                // next update.
                setStale(true, null);
            }
            if (prop.equals(outputSelect))
            {
                setStale(true, null);
            }
        }
    }

    public synchronized void read()
    {
        if ( !pointSynchronized() ) return;
        
        try
        {
            // The count is read even when rate is selected, so the total keeps accumulating and
            // each delta is consumed once.
            BStatusNumeric value = readNumericValue();
            if (getOutputSelect() == BNdioCounterSelectEnum.count)
            {
                // Update the point data
                readOk(value);
            }
        }
        catch (Exception e)
        {
            // point failed, log the exception message
            readFail(e.getMessage());
        }
    }

    public void doReset()
    {
        doSet(BLong.make(0));
    }

    public synchronized void doSet(BLong d)
    {
        // Rate history is cleared first, so the calculator does not treat the jump to the new
        // total as counted pulses.
        getRateCalc().resetRate();
        setTotal(d.getLong());
        // Publishes the new total, plus any pending delta; for example, set(100) with 5 pending
        // gives 105. If the point is not synchronized, read returns early and the new total is
        // stored but not published.
        read();
    }

    public void doRecalculateRate()
    {
        if ( !pointSynchronized() ) return;
        
        try
        {
            // read the count 
            readNumericValue();
            // calculate the rate
            BStatusNumeric value = getRateCalc().calculateRate(getTotal());
            // A null result means the calculator has no rate yet, so rate is left unchanged.
            if (value != null)
            {
                // update the rate property
                setRate(value.getValue());
                if (getOutputSelect() == BNdioCounterSelectEnum.rate)
                {
                    // update the point data
                    readOk(value);
                }
            }
            else if (getOutputSelect() == BNdioCounterSelectEnum.rate)
            {
                // if rate calc returns no rate, mark the point stale
                setStale(true, null);
            }
        }
        catch (Exception e)
        {
            // point failed, log the exception message
            readFail(e.getMessage());
        }
    }

    protected synchronized BStatusNumeric readNumericValue()  throws Exception
    {
        long value, total;
        
        // Read the raw total, use the address
        long raw = getBoard().readUICount(getAddress());
        // Save the raw value using the stub
        setRaw(raw);
        // read the delta value since the last read
        value = getBoard().readUICountDelta(getAddress());
        // get the current total property
        total = getTotal();
        // Example: a stored total of 1000 and a delta of 7 give 1007, which is stored and returned
        // as 1007.0. The raw count saved above does not feed the total.
        total += value;
        // set the updated total property
        setTotal(total);
        // get the status value that will be returned from the read
        return new BStatusNumeric((double)total);
    }
}
