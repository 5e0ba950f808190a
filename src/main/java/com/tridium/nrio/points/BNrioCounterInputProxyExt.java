/*
 * Keeps a running pulse total for one universal input of an nrio 16 module and derives a rate from
 * it. The device extension calls ioValueChanged when the module's io status changes. The pulses
 * the status has gathered for this instance are then moved into total and zeroed in the status. A
 * rate calculation, chosen by rateCalcType and held in rateCalc, turns the total into a rate when
 * recalculateRate runs. The point shows either total or rate, as outputSelect says. ioValueChanged
 * and doSet are synchronized on this extension, so a set and an incoming count never interleave.
 */
package com.tridium.nrio.points;

import com.tridium.nrio.BNrio16Module;
import com.tridium.nrio.components.BINrioIoStatus;
import com.tridium.nrio.enums.BNrio16CounterSelectEnum;
import com.tridium.nrio.enums.BUniversalInputTypeEnum;
import com.tridium.nrio.types.BAbstractRateType;
import com.tridium.nrio.types.BFixedWindowRateType;

import javax.baja.control.BNumericPoint;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.nre.annotations.NiagaraType;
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

/**
 * BNrioCounterInputProxyExt counts the pulses of a high speed digital input. The total grows by
 * the pulses the module counted since the last status (the module's own count may be reset or
 * roll over); its rate calculation turns the total into a rate. The point shows the total or the
 * rate, as outputSelect says.
 */
@NiagaraType
public class BNrioCounterInputProxyExt extends BUiProxyExt
{
  public static final Property uiType = newProperty(1, BUniversalInputTypeEnum.di_HighSpeed, null);

  public static final Property outputSelect = newProperty(0, BNrio16CounterSelectEnum.count, null);
  public BNrio16CounterSelectEnum getOutputSelect() { return (BNrio16CounterSelectEnum)get(outputSelect); }
  public void setOutputSelect(BNrio16CounterSelectEnum v) { set(outputSelect, v, null); }

  /**
   * Grows by each count taken from the module and is replaced outright by the set and reset
   * actions.
   */
  public static final Property total = newProperty(Flags.READONLY, 0L, null);
  public long getTotal() { return getLong(total); }
  public void setTotal(long v) { setLong(total, v, null); }

  public static final Property rate = newProperty(3, 0d, null);
  public double getRate() { return getDouble(rate); }
  public void setRate(double v) { setDouble(rate, v, null); }

  public static final Property rateCalcType = newProperty(0, BTypeSpec.make("nrio:FixedWindowRateType"),
    BFacets.make("targetType", BString.make("nrio:AbstractRateType")));
  public BTypeSpec getRateCalcType() { return (BTypeSpec)get(rateCalcType); }
  public void setRateCalcType(BTypeSpec v) { set(rateCalcType, v, null); }

  /**
   * Replaced by a new instance of rateCalcType whenever that property changes while running; the
   * default instance matches the default type spec.
   */
  public static final Property rateCalc = newProperty(Flags.READONLY, new BFixedWindowRateType(), null);
  public BAbstractRateType getRateCalc() { return (BAbstractRateType)get(rateCalc); }
  public void setRateCalc(BAbstractRateType v) { set(rateCalc, v, null); }

  /**
   * Stamped on every recalculation, even one that yields no rate.
   */
  public static final Property rateCalcTime = newProperty(3, BAbsTime.DEFAULT, null);
  public BAbsTime getRateCalcTime() { return (BAbsTime)get(rateCalcTime); }
  public void setRateCalcTime(BAbsTime v) { set(rateCalcTime, v, null); }

  public static final Action reset = newAction(0, null);
  public void reset() { invoke(reset, null, null); }

  public static final Action set = newAction(0, BLong.make(0), null);
  public void set(BLong v) { invoke(set, v, null); }

  public static final Action recalculateRate = newAction(4, null);
  public void recalculateRate() { invoke(recalculateRate, null, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioCounterInputProxyExt.class);

  public boolean isParentLegal(BComponent parent)
  {
    return super.isParentLegal(parent) && parent instanceof BNumericPoint;
  }

  public BReadWriteMode getMode() { return BReadWriteMode.readonly; }

  public void started() throws Exception
  {
    super.started();
    getRateCalc().initType();
  }

  public void stopped() throws Exception
  {
    getRateCalc().cleanupType();
    super.stopped();
  }

  public void changed(Property prop, Context cx)
  {
    super.changed(prop, cx);
    // Before start nothing is swapped; started initialises whatever rateCalc holds at that time.
    if (!isRunning()) return;
    if (prop.equals(rateCalcType))
    {
      // The old calculation is cleaned up first, so any schedule it owns stops before the new one
      // starts; the point stays stale until the new calculation produces a value.
      getRateCalc().cleanupType();
      setRateCalc((BAbstractRateType)getRateCalcType().getInstance());
      getRateCalc().initType();
      setStale(true, null);
    }
    else if (prop.equals(outputSelect))
    {
      // The shown value now comes from the other source, so it is stale until that source next
      // updates.
      setStale(true, null);
    }
  }

  /**
   * The module's status changed: take its count into the total.
   */
  public synchronized void ioValueChanged()
  {
    BINrioIoStatus devStatus = (BINrioIoStatus)((BNrio16Module)getDevice()).getIoStatus();
    // Instances run from 1 up to the module's highest universal input; anything else fails the
    // read.
    if (getInstance() < 1 || getInstance() > devStatus.getMaxUiInstance())
    {
      readFail("readFail.invalidInstanceOrData");
      return;
    }
    // Taking the count and then zeroing it in the status moves each pulse once, so a later status
    // change does not add it again; e.g. a total of 100 with 7 counted becomes 107, and the status
    // then holds 0.
    long counted = devStatus.getTotalCounts(getInstance());
    devStatus.setTotalCounts(getInstance(), 0L);
    setTotal(getTotal() + counted);
    // With rate selected, the point's value is left to doRecalculateRate.
    if (getOutputSelect() == BNrio16CounterSelectEnum.count) readOk(new BStatusNumeric(getTotal()));
  }

  public void doReset()
  {
    // Reset is a set to zero, so it also clears the rate baseline.
    doSet(BLong.make(0));
  }

  public synchronized void doSet(BLong v)
  {
    // Clearing the rate history first keeps the jump to the new total from counting as pulses; the
    // next calculation starts a fresh baseline.
    getRateCalc().resetRate();
    setTotal(v.getLong());
    if (getOutputSelect() == BNrio16CounterSelectEnum.count) readOk(new BStatusNumeric(getTotal()));
  }

  /**
   * Compute the rate from the total now.
   */
  public void doRecalculateRate()
  {
    BStatusNumeric value = getRateCalc().calculateRate(getTotal());
    setRateCalcTime(BAbsTime.now());
    // A null result means the calculation has no usable baseline yet, e.g. the first run or the
    // run after a reset; the stored rate is then left as it was.
    if (value != null)
    {
      setRate(value.getValue());
      if (getOutputSelect() == BNrio16CounterSelectEnum.rate) readOk(value);
    }
    else if (getOutputSelect() == BNrio16CounterSelectEnum.rate)
    {
      setStale(true, null);
    }
  }
}
