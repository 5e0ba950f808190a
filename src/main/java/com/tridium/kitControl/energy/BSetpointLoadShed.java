package com.tridium.kitControl.energy;

import com.tridium.kitControl.enums.BOffHeatCool;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;

/**
 * BSetpointLoadShed calculates an offset to the input setpoint based on the mode.
 */
public class BSetpointLoadShed
  extends BComponent
{

//region Property "temperatureFacets"

  public static final Property temperatureFacets = newProperty(0,
    BFacets.makeNumeric(UnitDatabase.getUnit("fahrenheit"), 1), null);
  
  public BFacets getTemperatureFacets() { return (BFacets)get(temperatureFacets); }
  public void setTemperatureFacets(BFacets v) { set(temperatureFacets, v, null); }
  
//endregion Property "temperatureFacets"

//region Property "enabled"

  public static final Property enabled = newProperty(8, new BStatusBoolean(true), null);

  /**
   * When true, the offset for the current mode is applied to the setpoint.
   */
  public BStatusBoolean getEnabled() { return (BStatusBoolean)get(enabled); }
  public void setEnabled(BStatusBoolean v) { set(enabled, v, null); }

//endregion Property "enabled"

//region Property "setpointIn"

  public static final Property setpointIn = newProperty(8, new BStatusNumeric(), null);

  public BStatusNumeric getSetpointIn() { return (BStatusNumeric)get(setpointIn); }
  public void setSetpointIn(BStatusNumeric sp) { set(setpointIn, sp, null); }

//endregion Property "setpointIn"

//region Property "htgOffset"

  public static final Property htgOffset = newProperty(8, new BStatusNumeric(6.0, BStatus.ok), null);

  public BStatusNumeric getHtgOffset() { return (BStatusNumeric)get(htgOffset); }
  public void setHtgOffset(BStatusNumeric v) { set(htgOffset, v, null); }

//endregion Property "htgOffset"

//region Property "clgOffset"

  public static final Property clgOffset = newProperty(8, new BStatusNumeric(3.0, BStatus.ok), null);

  public BStatusNumeric getClgOffset() { return (BStatusNumeric)get(clgOffset); }
  public void setClgOffset(BStatusNumeric v) { set(clgOffset, v, null); }

//endregion Property "clgOffset"

//region Property "modeIn"

  public static final Property modeIn = newProperty(8,
    new BStatusEnum(BDynamicEnum.make(0, BEnumRange.make(BOffHeatCool.TYPE))),
    BFacets.makeEnum(BEnumRange.make(BOffHeatCool.TYPE)));

  public BStatusEnum getModeIn() { return (BStatusEnum)get(modeIn); }
  public void setModeIn(BStatusEnum sp) { set(modeIn, sp, null); }

//endregion Property "modeIn"

//region Property "offsetInEffect"

  public static final Property offsetInEffect = newProperty(10, new BStatusBoolean(), null);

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

  public static final Action calculate = newAction(0, null);

  /**
   * Recalculates the setpoint output.
   */
  public void calculate() { invoke(calculate, null, null); }

//endregion Action "calculate"

//region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetpointLoadShed.class);

//endregion Type

//region Newly Added Functionality

  /**
   * Start method.
   */
  public void started()
    throws Exception
  {
    super.started();
  }

  /**
   * Stop method.
   */
  public void stopped()
    throws Exception
  {
    super.stopped();
  }

  /**
   * The changed event is fired whenever a property of this object changes.
   */
  public void changed(Property property, Context context)
  {
    super.changed(property, context);

    // Changes made while loading or before the component runs are ignored; atSteadyState performs
    // the first calculation instead.
    if (!Sys.atSteadyState() || !isRunning())
      return;

    if (property.equals(clgOffset) || property.equals(htgOffset) || property.equals(modeIn) || property.equals(setpointIn)
        || property.equals(enabled))
      doCalculate();
  }

  /**
   * This method will return temperature facets to parent containers when needed.
   */
  public BFacets getSlotFacets(Slot slot)
  {
    // Setpoint and offsets share one editable unit setting, so changing temperatureFacets relabels
    // all three together.
    if ((slot.equals(clgOffset)) || (slot.equals(htgOffset)) || (slot.equals(setpointIn)))
    {
      return getTemperatureFacets();
    }
    else
    {
      return super.getSlotFacets(slot);
    }
  }

  public void atSteadyState()
  {
    // Computes once when the station reaches steady state, covering inputs that were set before
    // changes were being handled.
    doCalculate();
  }

  public void doCalculate()
  {
    // The output is always the input setpoint plus or minus an offset; when disabled or in OFF
    // mode it passes through unchanged.
    double diffValue = getSetpointIn().getValue();
    int mode = getModeIn().getValue().getOrdinal();
    boolean status = false;

    if (getEnabled().getValue() && mode != BOffHeatCool.OFF)
    {
      if (mode == BOffHeatCool.COOL)
      {
        // In cooling the offset is added, so with the default 3.0 a setpoint of 72 becomes 75.
        diffValue += getClgOffset().getValue();
      }
      else // heat
      {
        // In heating the offset is subtracted, so with the default 6.0 a setpoint of 70 becomes
        // 64; any mode that is neither OFF nor COOL is treated as heat.
        diffValue -= getHtgOffset().getValue();
      }
      status = true;
    }

    // The output value is set in place on the existing status object, so its status flags are left
    // as they are.
    getSetpointOut().setValue(diffValue);

    getOffsetInEffect().setValue(status);
  }
}
