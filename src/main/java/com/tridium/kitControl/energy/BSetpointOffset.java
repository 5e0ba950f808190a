package com.tridium.kitControl.energy;

import com.tridium.kitControl.enums.BOffHeatCool;

import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnumRange;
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
 * BSetpointOffset offsets a setpoint in proportion to the current shed level.
 */
public class BSetpointOffset
  extends BComponent
{

//region Property "facets"

  public static final Property facets = newProperty(0, BFacets.makeNumeric(UnitDatabase.getUnit("fahrenheit"), 1),
    null);
  
  /**
   * The facets used for the temperature values of this block; degrees Fahrenheit by default.
   */
  public BFacets getFacets() { return (BFacets)get(facets); }
  public void setFacets(BFacets v) { set(facets, v, null); }

//endregion Property "facets"

//region Property "shedLevelHighLimit"

  public static final Property shedLevelHighLimit = newProperty(0, 32, BFacets.makeInt(2, 32));

  /**
   * The shed level high limit property specifies the shed level where the full offset
   * is applied. This value should range from 2 to 32.
   */
  public int getShedLevelHighLimit() { return getInt(shedLevelHighLimit); }
  public void setShedLevelHighLimit(int v) { setInt(shedLevelHighLimit, v, null); }
  
//endregion Property "shedLevelHighLimit"

//region Property "shedLevelLowLimit"

  public static final Property shedLevelLowLimit = newProperty(0, 1, BFacets.makeInt(1, 31));

  /**
   * The shed level low limit property specifies the shed level where the first offset
   * is applied. This value should range from 1 to 31.
   */
  public int getShedLevelLowLimit() { return getInt(shedLevelLowLimit); }
  public void setShedLevelLowLimit(int v) { setInt(shedLevelLowLimit, v, null); }
  
//endregion Property "shedLevelLowLimit"

//region Property "shedInhibit"

  public static final Property shedInhibit = newProperty(8, new BStatusBoolean(), null);

  /**
   * The attribute Shed Inhibit is used to temporarily disable the block from shedding.
   * While it is true, no offset is applied.
   */
  public BStatusBoolean getShedInhibit() { return (BStatusBoolean)get(shedInhibit); }
  public void setShedInhibit(BStatusBoolean sp) { set(shedInhibit, sp, null); }

//endregion Property "shedInhibit"

//region Property "setpointIn"

  public static final Property setpointIn = newProperty(8, new BStatusNumeric(), null);

  /**
   * The attribute Setpoint In is the current effective heating or cooling setpoint, based
   * on mode, that the shed offset will be added to.
   */
  public BStatusNumeric getSetpointIn() { return (BStatusNumeric)get(setpointIn); }
  public void setSetpointIn(BStatusNumeric sp) { set(setpointIn, sp, null); }

//endregion Property "setpointIn"

//region Property "htgOffset"

  public static final Property htgOffset = newProperty(8, new BStatusNumeric(), null);

  /**
   * The attribute Heating Offset specifies the value in temperature degrees that is
   * added to the setpoint in heating mode when a shed is in effect.
   */
  public BStatusNumeric getHtgOffset() { return (BStatusNumeric)get(htgOffset); }
  public void setHtgOffset(BStatusNumeric v) { set(htgOffset, v, null); }

//endregion Property "htgOffset"

//region Property "clgOffset"

  public static final Property clgOffset = newProperty(8, new BStatusNumeric(), null);

  /**
   * The Cooling Offset specifies the value in temperature degrees that is
   * added to the setpoint in cooling mode when a shed is in effect.
   */
  public BStatusNumeric getClgOffset() { return (BStatusNumeric)get(clgOffset); }
  public void setClgOffset(BStatusNumeric v) { set(clgOffset, v, null); }

//endregion Property "clgOffset"

//region Property "modeIn"

  public static final Property modeIn = newProperty(8, new BStatusEnum(),
    BFacets.makeEnum(BEnumRange.make(BOffHeatCool.TYPE)));

  /**
   * The Mode In attribute is set to heating or cooling based on the mode
   * of the control system.  If the system is in heating mode, the heating offset
   * is added to the setpoint. If the system is in cooling mode the cooling offset
   * is added to the setpoint.
   */
  public BStatusEnum getModeIn() { return (BStatusEnum)get(modeIn); }
  public void setModeIn(BStatusEnum sp) { set(modeIn, sp, null); }

//endregion Property "modeIn"

//region Property "shedLevel"

  public static final Property shedLevel = newProperty(8, new BStatusNumeric(), BFacets.makeNumeric(0));

  /**
   * Specifies the current shed level.  If the shed level is 0, no shedding is in effect.
   * From the low limit up to the high limit the offset is scaled proportionally,
   * reaching the full offset at the high limit.
   */
  public BStatusNumeric getShedLevel() { return (BStatusNumeric)get(shedLevel); }
  public void setShedLevel(BStatusNumeric sp) { set(shedLevel, sp, null); }

//endregion Property "shedLevel"

//region Property "offsetInEffect"

  public static final Property offsetInEffect = newProperty(8, new BStatusBoolean(), null);

  /**
   * True while an offset is being applied to the setpoint.
   */
  public BStatusBoolean getOffsetInEffect() { return (BStatusBoolean)get(offsetInEffect); }
  public void setOffsetInEffect(BStatusBoolean v) { set(offsetInEffect, v, null); }

//endregion Property "offsetInEffect"

//region Property "setpointOut"

  public static final Property setpointOut = newProperty(8, new BStatusNumeric(), null);

  public BStatusNumeric getSetpointOut() { return (BStatusNumeric)get(setpointOut); }
  public void setSetpointOut(BStatusNumeric v) { set(setpointOut, v, null); }

//endregion Property "setpointOut"

//region Action "calculate"

  public static final Action calculate = newAction(4, null);

  /**
   * Recalculates the setpoint output and reschedules the periodic recalculation.
   */
  public void calculate() { invoke(calculate, null, null); }

//endregion Action "calculate"

//region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetpointOffset.class);

//endregion Type

//region Newly Added Functionality

  Clock.Ticket ticket = null;

  /**
   * Start method.
   */
  public void started() throws Exception
  {
    // recalculate once a minute
    if(ticket != null) ticket.cancel();
    // The one-minute ticket invokes the calculate action, which keeps the output refreshed even
    // when no input changes.
    ticket = Clock.schedule(this, BRelTime.makeMinutes(1), calculate, null);

    super.started();

    if (!Sys.atSteadyState())
      return;
  }

  /**
   * Stop method.
   */
  public void stopped() throws Exception
  {
    // Cancelling the ticket stops the periodic calculation after the component is stopped.
    if(ticket != null) ticket.cancel();
    super.stopped();
  }

  /**
   * The changed event is fired whenever a property of this object changes.
   */
  public void changed(Property property, Context context)
  {
    super.changed(property, context);

    if (!Sys.atSteadyState() || !isRunning())
      return;

    // Keeps high above low: raising low to 10 with high at 10 drops low to 9, and lowering high to
    // 5 with low at 5 lifts high to 6. Each set fires changed again, which then recalculates.
    if (property.equals(shedLevelHighLimit) && getShedLevelHighLimit() <= getShedLevelLowLimit())
    {
      setShedLevelHighLimit(getShedLevelLowLimit() + 1);
    }
    if (property.equals(shedLevelLowLimit) && getShedLevelLowLimit() >= getShedLevelHighLimit())
    {
      setShedLevelLowLimit(getShedLevelHighLimit() - 1);
    }
    if (property.equals(setpointIn) || property.equals(modeIn) || property.equals(shedInhibit) || property.equals(shedLevel)
        || property.equals(clgOffset) || property.equals(htgOffset) || property.equals(shedLevelHighLimit)
        || property.equals(shedLevelLowLimit))
    {
      doCalculate();
    }
  }

  /**
   * This method will return temperature facets to parent containers when needed.
   */
  public BFacets getSlotFacets(Slot slot)
  {
    if ((slot.equals(setpointIn)) || (slot.equals(htgOffset)) || (slot.equals(clgOffset)) || (slot.equals(setpointOut)))
    {
      return getFacets();
    }
    else
    {
      return super.getSlotFacets(slot);
    }
  }

  public void doCalculate()
  {
    // recalculate again in a minute
    if(ticket != null) ticket.cancel();
    ticket = Clock.schedule(this, BRelTime.makeMinutes(1), calculate, null);

    int levelLo = getShedLevelLowLimit();
    int levelHi = getShedLevelHighLimit();
    boolean offsetInEffect = false;
    double offset = 0;

    // No offset applies at shed level 0 or below, while inhibited, or in OFF mode; the output then
    // equals the input setpoint.
    if (getShedLevel().getValue() > 0 && !getShedInhibit().getValue() && getModeIn().getValue().getOrdinal() != BOffHeatCool.OFF)
    {
      // An inverted or equal low/high pair is repaired here by resetting the low limit to 1.
      if (getShedLevelLowLimit() >= getShedLevelHighLimit())
      {
        setShedLevelLowLimit(1);
        levelLo = 1;
      }
      else
      {
        // Out-of-range limits are clamped only for this calculation; the stored properties keep
        // their values.
        if ((getShedLevelLowLimit() < 1) || (getShedLevelLowLimit() > 32)) levelLo = 1;
        if ((getShedLevelHighLimit() < 1) || (getShedLevelHighLimit() > 32)) levelHi = 32;
      }

      // Shed levels below the low limit give no offset and leave offsetInEffect false.
      if (getShedLevel().getValue() >= levelLo)
      {
        offsetInEffect = true;

        // A mode ordinal other than COOL or HEAT leaves the offset at 0 while offsetInEffect is
        // still true.
        if (getModeIn().getValue().getOrdinal() == BOffHeatCool.COOL)
        {
          offset = getClgOffset().getValue();
        }
        else if (getModeIn().getValue().getOrdinal() == BOffHeatCool.HEAT)
        {
          offset = getHtgOffset().getValue();
        }

        // scale the offset between the low and high shed levels
        if (getShedLevel().getValue() < levelHi)
        {
          // Linear scale counting both ends: low 1, high 4, level 2 gives offset * 2 / 4, half the
          // offset; at or above the high limit the full offset applies.
          offset = (offset * (getShedLevel().getValue() - levelLo + 1)) / ((levelHi - levelLo + 1));
        }
      }
    }
    getOffsetInEffect().setValue(offsetInEffect);
    // The offset is always added, so heating lowers the setpoint only when htgOffset is negative.
    getSetpointOut().setValue(getSetpointIn().getValue() + offset);
  }
}
