package com.tridium.kitControl.energy;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;

/**
 * Degree days monitoring component for HVAC systems.
 *
 */
public class BDegreeDays extends BComponent
{

////////////////////////////////////////////////////////////////
// Property "facets"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code facets} property.
   * @see #getFacets
   * @see #setFacets
   */
  public static final Property facets = newProperty(0, BFacets.makeNumeric(UnitDatabase.getUnit("fahrenheit"), 1), null);

  /**
   * Get the {@code facets} property.
   * @see #facets
   */
  public BFacets getFacets() { return (BFacets)get(facets); }

  /**
   * Set the {@code facets} property.
   * @see #facets
   */
  public void setFacets(BFacets v) { set(facets, v, null); }

////////////////////////////////////////////////////////////////
// Property "baseTemperature"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code baseTemperature} property.
   * @see #getBaseTemperature
   * @see #setBaseTemperature
   */
  public static final Property baseTemperature = newProperty(0, 65.f, null);

  /**
   * Get the {@code baseTemperature} property.
   * @see #baseTemperature
   */
  public float getBaseTemperature() { return getFloat(baseTemperature); }

  /**
   * Set the {@code baseTemperature} property.
   * @see #baseTemperature
   */
  public void setBaseTemperature(float v) { setFloat(baseTemperature, v, null); }

////////////////////////////////////////////////////////////////
// Property "tempIn"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code tempIn} property.
   * @see #getTempIn
   * @see #setTempIn
   */
  public static final Property tempIn = newProperty(10, new BStatusNumeric(), null);

  /**
   * Get the {@code tempIn} property.
   * @see #tempIn
   */
  public BStatusNumeric getTempIn() { return (BStatusNumeric)get(tempIn); }

  /**
   * Set the {@code tempIn} property.
   * @see #tempIn
   */
  public void setTempIn(BStatusNumeric v) { set(tempIn, v, null); }

////////////////////////////////////////////////////////////////
// Property "minTemp"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code minTemp} property.
   * @see #getMinTemp
   * @see #setMinTemp
   */
  public static final Property minTemp = newProperty(9, new BStatusNumeric(), null);

  /**
   * Get the {@code minTemp} property.
   * @see #minTemp
   */
  public BStatusNumeric getMinTemp() { return (BStatusNumeric)get(minTemp); }

  /**
   * Set the {@code minTemp} property.
   * @see #minTemp
   */
  public void setMinTemp(BStatusNumeric v) { set(minTemp, v, null); }

////////////////////////////////////////////////////////////////
// Property "maxTemp"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code maxTemp} property.
   * @see #getMaxTemp
   * @see #setMaxTemp
   */
  public static final Property maxTemp = newProperty(9, new BStatusNumeric(), null);

  /**
   * Get the {@code maxTemp} property.
   * @see #maxTemp
   */
  public BStatusNumeric getMaxTemp() { return (BStatusNumeric)get(maxTemp); }

  /**
   * Set the {@code maxTemp} property.
   * @see #maxTemp
   */
  public void setMaxTemp(BStatusNumeric v) { set(maxTemp, v, null); }

////////////////////////////////////////////////////////////////
// Property "meanTemp"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code meanTemp} property.
   * @see #getMeanTemp
   * @see #setMeanTemp
   */
  public static final Property meanTemp = newProperty(9, new BStatusNumeric(), null);

  /**
   * Get the {@code meanTemp} property.
   * @see #meanTemp
   */
  public BStatusNumeric getMeanTemp() { return (BStatusNumeric)get(meanTemp); }

  /**
   * Set the {@code meanTemp} property.
   * @see #meanTemp
   */
  public void setMeanTemp(BStatusNumeric v) { set(meanTemp, v, null); }

////////////////////////////////////////////////////////////////
// Property "clgDegDays"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code clgDegDays} property.
   * @see #getClgDegDays
   * @see #setClgDegDays
   */
  public static final Property clgDegDays = newProperty(9, new BStatusNumeric(), null);

  /**
   * Get the {@code clgDegDays} property.
   * @see #clgDegDays
   */
  public BStatusNumeric getClgDegDays() { return (BStatusNumeric)get(clgDegDays); }

  /**
   * Set the {@code clgDegDays} property.
   * @see #clgDegDays
   */
  public void setClgDegDays(BStatusNumeric v) { set(clgDegDays, v, null); }

////////////////////////////////////////////////////////////////
// Property "clgDegDaysTotal"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code clgDegDaysTotal} property.
   * @see #getClgDegDaysTotal
   * @see #setClgDegDaysTotal
   */
  public static final Property clgDegDaysTotal = newProperty(9, new BStatusNumeric(), null);

  /**
   * Get the {@code clgDegDaysTotal} property.
   * @see #clgDegDaysTotal
   */
  public BStatusNumeric getClgDegDaysTotal() { return (BStatusNumeric)get(clgDegDaysTotal); }

  /**
   * Set the {@code clgDegDaysTotal} property.
   * @see #clgDegDaysTotal
   */
  public void setClgDegDaysTotal(BStatusNumeric v) { set(clgDegDaysTotal, v, null); }

////////////////////////////////////////////////////////////////
// Property "htgDegDays"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code htgDegDays} property.
   * @see #getHtgDegDays
   * @see #setHtgDegDays
   */
  public static final Property htgDegDays = newProperty(9, new BStatusNumeric(), null);

  /**
   * Get the {@code htgDegDays} property.
   * @see #htgDegDays
   */
  public BStatusNumeric getHtgDegDays() { return (BStatusNumeric)get(htgDegDays); }

  /**
   * Set the {@code htgDegDays} property.
   * @see #htgDegDays
   */
  public void setHtgDegDays(BStatusNumeric v) { set(htgDegDays, v, null); }

////////////////////////////////////////////////////////////////
// Property "htgDegDaysTotal"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code htgDegDaysTotal} property.
   * @see #getHtgDegDaysTotal
   * @see #setHtgDegDaysTotal
   */
  public static final Property htgDegDaysTotal = newProperty(9, new BStatusNumeric(), null);

  /**
   * Get the {@code htgDegDaysTotal} property.
   * @see #htgDegDaysTotal
   */
  public BStatusNumeric getHtgDegDaysTotal() { return (BStatusNumeric)get(htgDegDaysTotal); }

  /**
   * Set the {@code htgDegDaysTotal} property.
   * @see #htgDegDaysTotal
   */
  public void setHtgDegDaysTotal(BStatusNumeric v) { set(htgDegDaysTotal, v, null); }

////////////////////////////////////////////////////////////////
// Action "resetTotals"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code resetTotals} action.
   * @see #resetTotals()
   */
  public static final Action resetTotals = newAction(0, null);

  /**
   * Invoke the {@code resetTotals} action.
   * @see #resetTotals
   */
  public void resetTotals() { invoke(resetTotals, null, null); }

////////////////////////////////////////////////////////////////
// Action "calculate"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code calculate} action.
   * @see #calculate()
   */
  public static final Action calculate = newAction(4, null);

  /**
   * Invoke the {@code calculate} action.
   * @see #calculate
   */
  public void calculate() { invoke(calculate, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Registers this class with the Baja type system.
   */
  static final public Type TYPE = Sys.loadType(BDegreeDays.class);

  /**
   * The first valid reading only seeds the min and max temperatures. No degree days are produced
   * until a later reading arrives.
   */
  boolean firstTime = true;
  double tempDiff;
  /**
   * currentDay and previousDay hold the day of year. A change between them marks a day rollover.
   */
  int currentDay;
  int previousDay;
  /**
   * Holds the pending one-minute self-rescheduling of the calculate action. At most one is kept,
   * because every new schedule cancels the previous one.
   */
  Clock.Ticket ticket = null;

  @Override
  public void started() throws Exception
  {
    super.started();
    if (!Sys.atSteadyState()) return;
  }

  @Override
  public void stopped() throws Exception
  {
    // Cancels the pending calculation so the component does not keep firing after it stops.
    if (ticket!=null) ticket.cancel();

    super.stopped();
  }

  @Override
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // Skips work during station startup and while the component is stopped.
    if (!Sys.atSteadyState() || !isRunning()) return;
    
    // A tempIn change runs the calculation immediately. This also restarts the one-minute timer,
    // so the periodic checks keep going after each change.
    if (p.equals(tempIn)) doCalculate();
  }
  
  @Override
  public BFacets getSlotFacets(Slot slot)
  {
    // All temperature slots share the "facets" property, so their units change together.
    if ((slot.equals(tempIn))||
        (slot.equals(meanTemp))||
        (slot.equals(maxTemp))||
        (slot.equals(minTemp))||
        (slot.equals(baseTemperature)))
      return (getFacets());
    return super.getSlotFacets(slot);
  }

  public void doResetTotals()
  {
    // Only the running totals are cleared. The per-day values and the min, max and mean are left
    // as they are.
    getHtgDegDaysTotal().setValue(0);
    getClgDegDaysTotal().setValue(0);
  }
  
  public void doCalculate()
  {
    // Rescheduling happens before any early return, so the periodic check keeps running even when
    // the sensor status is invalid.
    if (ticket!=null) ticket.cancel();
    ticket = Clock.schedule(this, BRelTime.makeMinutes(1), calculate, null);   // Schedule to check later
    
    currentDay = Clock.time().getDayOfYear();
    
    BStatusNumeric currentTemp = getTempIn();
    
    // An invalid reading updates neither min/max nor the totals. A day rollover seen during a bad
    // reading is detected on the next valid one, because previousDay is unchanged.
    if (!currentTemp.getStatus().isValid()) return;   // Bail out if input sensor is bad
    
    if (firstTime) // First time through initialize the component
    {
      // The first valid reading becomes both the min and the max. These are copies, so later
      // changes to tempIn do not alter them.
      firstTime = false;
      previousDay = currentDay;
      setMinTemp((BStatusNumeric)currentTemp.newCopy());
      setMaxTemp((BStatusNumeric)currentTemp.newCopy());
            
      return;
    }

    // Update the max and min temperatures
    if (currentDay == previousDay && currentTemp.getValue() < getMinTemp().getValue()) setMinTemp((BStatusNumeric)currentTemp.newCopy());
    // The min and max track the extremes of the current day until the day rolls over.
    if (currentDay == previousDay && currentTemp.getValue() > getMaxTemp().getValue()) setMaxTemp((BStatusNumeric)currentTemp.newCopy());
    
    // A day rollover is detected by comparing days of year, so a rollover is caught on the first
    // valid reading of the new day.
    if (currentDay != previousDay)   // If the new day has dawned
    {
      previousDay = currentDay;

      // The mean is the midpoint of the day's extremes. For example, a min of 50 and a max of 70
      // give 60.
      getMeanTemp().setValue((getMinTemp().getValue() + getMaxTemp().getValue())/2); // Calculate mean temperature
      
      // A positive difference counts as cooling degree days, and zero or negative counts as
      // heating. For example, a mean of 60 with a base of 65 gives -5, which is 5 heating and 0
      // cooling.
      tempDiff = getMeanTemp().getValue() - getBaseTemperature();
      
      if (tempDiff > 0)
      {
        // Exactly one of the two daily values is nonzero; the other is forced to 0 so stale values
        // never accumulate.
        getClgDegDays().setValue(Math.abs(tempDiff));
        getHtgDegDays().setValue(0);
      }
      else
      {
        getHtgDegDays().setValue(Math.abs(tempDiff));
        getClgDegDays().setValue(0);
      }
      
      // Each new day's values are added onto the totals. The totals only grow, until resetTotals
      // is invoked.
      getHtgDegDaysTotal().setValue(getHtgDegDaysTotal().getValue() + getHtgDegDays().getValue());
      getClgDegDaysTotal().setValue(getClgDegDaysTotal().getValue() + getClgDegDays().getValue());
      
      // The current reading seeds the new day's min and max, so the previous day's extremes do not
      // carry over.
      setMinTemp((BStatusNumeric)currentTemp.newCopy());  // Reset current min and max to new day starting temp
      setMaxTemp((BStatusNumeric)currentTemp.newCopy());
    }
  }

}
