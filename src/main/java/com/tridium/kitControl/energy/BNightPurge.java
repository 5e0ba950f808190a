package com.tridium.kitControl.energy;

import com.tridium.kitControl.enums.BNightPurgeMode;
import com.tridium.kitControl.hvac.Psychrometric;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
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
 * BNightPurge is a "provide/detect free cooling" component. It checks
 * inputs and compares inside conditions to outside conditions
 * and determines if mechanical cooling can be shutdown. Night setpoint
 * determines the setpoint for this optimizer to run. The optimizer compares
 * inside conditions, including temperature and humidity (if selected), to
 * determine if a notable difference exists between the current and potential
 * conditions. If there is a significant difference, the optimizer will enable
 * free cooling to achieve the night purge setpoint.
 *
 */
public class BNightPurge
  extends BComponent
{

////////////////////////////////////////////////////////////////
// Property "temperatureFacets"
////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code temperatureFacets} property.
   * @see #getTemperatureFacets
   * @see #setTemperatureFacets
   */
  public static final Property temperatureFacets = newProperty(0, BFacets.makeNumeric(UnitDatabase.getUnit("fahrenheit"), 1), null);
  
  /**
   * Get the {@code temperatureFacets} property.
   * @see #temperatureFacets
   */
  public BFacets getTemperatureFacets() { return (BFacets)get(temperatureFacets); }
  
  /**
   * Set the {@code temperatureFacets} property.
   * @see #temperatureFacets
   */
  public void setTemperatureFacets(BFacets v) { set(temperatureFacets, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "humidityFacets"
////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code humidityFacets} property.
   * @see #getHumidityFacets
   * @see #setHumidityFacets
   */
  public static final Property humidityFacets = newProperty(0, BFacets.makeNumeric(UnitDatabase.getUnit("percent relative humidity"), 1), null);
  
  /**
   * Get the {@code humidityFacets} property.
   * @see #humidityFacets
   */
  public BFacets getHumidityFacets() { return (BFacets)get(humidityFacets); }
  
  /**
   * Set the {@code humidityFacets} property.
   * @see #humidityFacets
   */
  public void setHumidityFacets(BFacets v) { set(humidityFacets, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "purgeEnabled"
////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code purgeEnabled} property.
   * Enable when true.
   * @see #getPurgeEnabled
   * @see #setPurgeEnabled
   */
  public static final Property purgeEnabled = newProperty(8, new BStatusBoolean(), null);
  
  /**
   * Get the {@code purgeEnabled} property.
   * Enable when true.
   * @see #purgeEnabled
   */
  public BStatusBoolean getPurgeEnabled() { return (BStatusBoolean)get(purgeEnabled); }
  
  /**
   * Set the {@code purgeEnabled} property.
   * Enable when true.
   * @see #purgeEnabled
   */
  public void setPurgeEnabled(BStatusBoolean v) { set(purgeEnabled, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "outsideTemp"
////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code outsideTemp} property.
   * Outside Temperature.
   * @see #getOutsideTemp
   * @see #setOutsideTemp
   */
  public static final Property outsideTemp = newProperty(8, new BStatusNumeric(), null);
  
  /**
   * Get the {@code outsideTemp} property.
   * Outside Temperature.
   * @see #outsideTemp
   */
  public BStatusNumeric getOutsideTemp() { return (BStatusNumeric)get(outsideTemp); }
  
  /**
   * Set the {@code outsideTemp} property.
   * Outside Temperature.
   * @see #outsideTemp
   */
  public void setOutsideTemp(BStatusNumeric v) { set(outsideTemp, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "outsideHumidity"
////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code outsideHumidity} property.
   * Outside Humidity
   * @see #getOutsideHumidity
   * @see #setOutsideHumidity
   */
  public static final Property outsideHumidity = newProperty(8, new BStatusNumeric(), null);
  
  /**
   * Get the {@code outsideHumidity} property.
   * Outside Humidity
   * @see #outsideHumidity
   */
  public BStatusNumeric getOutsideHumidity() { return (BStatusNumeric)get(outsideHumidity); }
  
  /**
   * Set the {@code outsideHumidity} property.
   * Outside Humidity
   * @see #outsideHumidity
   */
  public void setOutsideHumidity(BStatusNumeric v) { set(outsideHumidity, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "insideTemp"
////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code insideTemp} property.
   * Inside Temperature.
   * @see #getInsideTemp
   * @see #setInsideTemp
   */
  public static final Property insideTemp = newProperty(8, new BStatusNumeric(), null);
  
  /**
   * Get the {@code insideTemp} property.
   * Inside Temperature.
   * @see #insideTemp
   */
  public BStatusNumeric getInsideTemp() { return (BStatusNumeric)get(insideTemp); }
  
  /**
   * Set the {@code insideTemp} property.
   * Inside Temperature.
   * @see #insideTemp
   */
  public void setInsideTemp(BStatusNumeric v) { set(insideTemp, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "insideHumidity"
////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code insideHumidity} property.
   * Inside Humidity
   * @see #getInsideHumidity
   * @see #setInsideHumidity
   */
  public static final Property insideHumidity = newProperty(8, new BStatusNumeric(), null);
  
  /**
   * Get the {@code insideHumidity} property.
   * Inside Humidity
   * @see #insideHumidity
   */
  public BStatusNumeric getInsideHumidity() { return (BStatusNumeric)get(insideHumidity); }
  
  /**
   * Set the {@code insideHumidity} property.
   * Inside Humidity
   * @see #insideHumidity
   */
  public void setInsideHumidity(BStatusNumeric v) { set(insideHumidity, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "lowTemperatureLimit"
////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code lowTemperatureLimit} property.
   * Below this, do not free cool.
   * @see #getLowTemperatureLimit
   * @see #setLowTemperatureLimit
   */
  public static final Property lowTemperatureLimit = newProperty(8, new BStatusNumeric(), null);
  
  /**
   * Get the {@code lowTemperatureLimit} property.
   * Below this, do not free cool.
   * @see #lowTemperatureLimit
   */
  public BStatusNumeric getLowTemperatureLimit() { return (BStatusNumeric)get(lowTemperatureLimit); }
  
  /**
   * Set the {@code lowTemperatureLimit} property.
   * Below this, do not free cool.
   * @see #lowTemperatureLimit
   */
  public void setLowTemperatureLimit(BStatusNumeric v) { set(lowTemperatureLimit, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "nightSetpoint"
////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code nightSetpoint} property.
   * Normal night time setpoint.
   * @see #getNightSetpoint
   * @see #setNightSetpoint
   */
  public static final Property nightSetpoint = newProperty(8, new BStatusNumeric(), null);
  
  /**
   * Get the {@code nightSetpoint} property.
   * Normal night time setpoint.
   * @see #nightSetpoint
   */
  public BStatusNumeric getNightSetpoint() { return (BStatusNumeric)get(nightSetpoint); }
  
  /**
   * Set the {@code nightSetpoint} property.
   * Normal night time setpoint.
   * @see #nightSetpoint
   */
  public void setNightSetpoint(BStatusNumeric v) { set(nightSetpoint, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "outsideEnthalpy"
////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code outsideEnthalpy} property.
   * Outside Enthalpy.
   * @see #getOutsideEnthalpy
   * @see #setOutsideEnthalpy
   */
  public static final Property outsideEnthalpy = newProperty(11, new BStatusNumeric(), BFacets.makeNumeric(UnitDatabase.getUnit("btu per pound"), 2));
  
  /**
   * Get the {@code outsideEnthalpy} property.
   * Outside Enthalpy.
   * @see #outsideEnthalpy
   */
  public BStatusNumeric getOutsideEnthalpy() { return (BStatusNumeric)get(outsideEnthalpy); }
  
  /**
   * Set the {@code outsideEnthalpy} property.
   * Outside Enthalpy.
   * @see #outsideEnthalpy
   */
  public void setOutsideEnthalpy(BStatusNumeric v) { set(outsideEnthalpy, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "insideEnthalpy"
////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code insideEnthalpy} property.
   * Inside Enthalpy.
   * @see #getInsideEnthalpy
   * @see #setInsideEnthalpy
   */
  public static final Property insideEnthalpy = newProperty(11, new BStatusNumeric(), BFacets.makeNumeric(UnitDatabase.getUnit("btu per pound"), 2));
  
  /**
   * Get the {@code insideEnthalpy} property.
   * Inside Enthalpy.
   * @see #insideEnthalpy
   */
  public BStatusNumeric getInsideEnthalpy() { return (BStatusNumeric)get(insideEnthalpy); }
  
  /**
   * Set the {@code insideEnthalpy} property.
   * Inside Enthalpy.
   * @see #insideEnthalpy
   */
  public void setInsideEnthalpy(BStatusNumeric v) { set(insideEnthalpy, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "freeCooling"
////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code freeCooling} property.
   * True if Free Cooling is active.
   * @see #getFreeCooling
   * @see #setFreeCooling
   */
  public static final Property freeCooling = newProperty(11, new BStatusBoolean(), null);
  
  /**
   * Get the {@code freeCooling} property.
   * True if Free Cooling is active.
   * @see #freeCooling
   */
  public BStatusBoolean getFreeCooling() { return (BStatusBoolean)get(freeCooling); }
  
  /**
   * Set the {@code freeCooling} property.
   * True if Free Cooling is active.
   * @see #freeCooling
   */
  public void setFreeCooling(BStatusBoolean v) { set(freeCooling, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "currentMode"
////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code currentMode} property.
   * Current Night Purge Mode.
   * @see #getCurrentMode
   * @see #setCurrentMode
   */
  public static final Property currentMode = newProperty(11, new BStatusEnum(BNightPurgeMode.disabled), null);
  
  /**
   * Get the {@code currentMode} property.
   * Current Night Purge Mode.
   * @see #currentMode
   */
  public BStatusEnum getCurrentMode() { return (BStatusEnum)get(currentMode); }
  
  /**
   * Set the {@code currentMode} property.
   * Current Night Purge Mode.
   * @see #currentMode
   */
  public void setCurrentMode(BStatusEnum v) { set(currentMode, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "setpointDeadband"
////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code setpointDeadband} property.
   * Amount outside of temp beyond setpoint to begin detection
   * @see #getSetpointDeadband
   * @see #setSetpointDeadband
   */
  public static final Property setpointDeadband = newProperty(0, 1.f, null);
  
  /**
   * Get the {@code setpointDeadband} property.
   * Amount outside of temp beyond setpoint to begin detection
   * @see #setpointDeadband
   */
  public float getSetpointDeadband() { return getFloat(setpointDeadband); }
  
  /**
   * Set the {@code setpointDeadband} property.
   * Amount outside of temp beyond setpoint to begin detection
   * @see #setpointDeadband
   */
  public void setSetpointDeadband(float v) { setFloat(setpointDeadband, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "thresholdSpan"
////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code thresholdSpan} property.
   * Detection/abandonment threshold
   * @see #getThresholdSpan
   * @see #setThresholdSpan
   */
  public static final Property thresholdSpan = newProperty(0, 1.f, null);
  
  /**
   * Get the {@code thresholdSpan} property.
   * Detection/abandonment threshold
   * @see #thresholdSpan
   */
  public float getThresholdSpan() { return getFloat(thresholdSpan); }
  
  /**
   * Set the {@code thresholdSpan} property.
   * Detection/abandonment threshold
   * @see #thresholdSpan
   */
  public void setThresholdSpan(float v) { setFloat(thresholdSpan, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "useEnthalpy"
////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code useEnthalpy} property.
   * If true, use Enthalpy calculations.
   * @see #getUseEnthalpy
   * @see #setUseEnthalpy
   */
  public static final Property useEnthalpy = newProperty(0, true, null);
  
  /**
   * Get the {@code useEnthalpy} property.
   * If true, use Enthalpy calculations.
   * @see #useEnthalpy
   */
  public boolean getUseEnthalpy() { return getBoolean(useEnthalpy); }
  
  /**
   * Set the {@code useEnthalpy} property.
   * If true, use Enthalpy calculations.
   * @see #useEnthalpy
   */
  public void setUseEnthalpy(boolean v) { setBoolean(useEnthalpy, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "freeCoolingCommand"
////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code freeCoolingCommand} property.
   * When true, Free cooling is on, and vice versa.
   * @see #getFreeCoolingCommand
   * @see #setFreeCoolingCommand
   */
  public static final Property freeCoolingCommand = newProperty(0, true, null);
  
  /**
   * Get the {@code freeCoolingCommand} property.
   * When true, Free cooling is on, and vice versa.
   * @see #freeCoolingCommand
   */
  public boolean getFreeCoolingCommand() { return getBoolean(freeCoolingCommand); }
  
  /**
   * Set the {@code freeCoolingCommand} property.
   * When true, Free cooling is on, and vice versa.
   * @see #freeCoolingCommand
   */
  public void setFreeCoolingCommand(boolean v) { setBoolean(freeCoolingCommand, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "useNullOutput"
////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code useNullOutput} property.
   * When true, free cooling output goes null rather than explicitly off
   * @see #getUseNullOutput
   * @see #setUseNullOutput
   */
  public static final Property useNullOutput = newProperty(0, true, null);
  
  /**
   * Get the {@code useNullOutput} property.
   * When true, free cooling output goes null rather than explicitly off
   * @see #useNullOutput
   */
  public boolean getUseNullOutput() { return getBoolean(useNullOutput); }
  
  /**
   * Set the {@code useNullOutput} property.
   * When true, free cooling output goes null rather than explicitly off
   * @see #useNullOutput
   */
  public void setUseNullOutput(boolean v) { setBoolean(useNullOutput, v, null); }
  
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
  public static final Type TYPE = Sys.loadType(BNightPurge.class);
  
  /**
   * These are internal mode codes mapped to BNightPurgeMode in doCalculate. NO_FREE_COOLING and
   * FREE_COOLING have separate temperature and enthalpy variants, which map to the same output.
   */
  private static final int DISABLED = 0;
  private static final int INPUT_ERROR = 1;
  private static final int LOW_TEMPERATURE = 2;
  private static final int ENTHALPY_NO_FREE_COOLING = 3;
  private static final int ENTHALPY_FREE_COOLING = 4;
  private static final int TEMP_NO_FREE_COOLING = 5;
  private static final int TEMP_FREE_COOLING = 6;
  private static final int SATISFIED = 7;
  
  /**
   * The mode persists between calculations. Inside the threshold band no branch assigns it, so the
   * previous decision holds; this gives hysteresis.
   */
  int mode = DISABLED;

  @Override
  public void started() throws Exception
  {
    // Cancels any earlier ticket so restarts never leave two periodic calculations running.
    if (ticket != null) ticket.cancel();
    // Schedules the first calculate one minute out. Each doCalculate run is driven by input
    // changes, by this action, or by atSteadyState.
    ticket = Clock.schedule(this, BRelTime.makeMinutes(1), calculate, null);
    super.started();
    if (!Sys.atSteadyState()) return;
  }

  @Override
  public void stopped() throws Exception
  {

    // Cancels the pending calculation so it does not fire after the component stops.
    if (ticket != null) ticket.cancel();

    super.stopped();
  }

  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    // Ignores changes during station startup; atSteadyState performs the first full calculation
    // instead.
    if (!Sys.atSteadyState() || !isRunning()) return;

    // setpointDeadband is not in this list. A change to it takes effect on the next calculation
    // triggered by another input.
    if (property.equals(purgeEnabled) ||
        property.equals(nightSetpoint)||
        property.equals(lowTemperatureLimit) ||
        property.equals(outsideTemp) ||
        property.equals(outsideHumidity) ||
        property.equals(insideTemp) ||
        property.equals(insideHumidity) ||
        property.equals(thresholdSpan) ||
        property.equals(freeCoolingCommand) ||
        property.equals(useNullOutput) ||
        property.equals(useEnthalpy))
    {
      doCalculate();
    }

  }
  
  @Override
  public BFacets getSlotFacets(Slot slot)
  {
    // Temperature-valued slots, including the deadband, share temperatureFacets so their units
    // change together.
    if ((slot.equals(insideTemp)) ||
        (slot.equals(outsideTemp)) ||
        (slot.equals(nightSetpoint)) ||
        (slot.equals(setpointDeadband)) ||
        (slot.equals(lowTemperatureLimit)))
      return getTemperatureFacets();
    // Both humidity inputs use humidityFacets.
    if ((slot.equals(insideHumidity)) ||
        (slot.equals(outsideHumidity)))
      return getHumidityFacets();
    
    return super.getSlotFacets(slot);
  }

  public void atSteadyState()
  {
    // Runs the first full evaluation once the station is steady, since changed() ignores events
    // before that point.
    doCalculate();
  }

  public void doCalculate()
  {    
    // The purge runs until the inside temperature drops below the night setpoint.
    double purgeTempLimit = getNightSetpoint().getValue();

    // Disabling takes priority over every input check, so bad sensors are not reported while the
    // purge is disabled.
    if (!getPurgeEnabled().getValue())
    {
      setOutput(false);
      mode = DISABLED;
    }
    else
    if ((!getOutsideTemp().getStatus().isValid()) ||
        (!getOutsideHumidity().getStatus().isValid()) ||
        (!getInsideTemp().getStatus().isValid()) ||
        (!getInsideHumidity().getStatus().isValid()))
      mode = INPUT_ERROR;
    else if (getOutsideTemp().getValue() < getLowTemperatureLimit().getValue())
      mode = LOW_TEMPERATURE;
    else
    {
      // Once satisfied, stay satisfied until the inside temp rises past the deadband
      if (mode == SATISFIED) purgeTempLimit = getNightSetpoint().getValue() + getSetpointDeadband();
      
      // Once satisfied, the inside temperature must rise to setpoint plus deadband before purging
      // resumes. For example, with a setpoint of 70 and a deadband of 1, satisfied holds until the
      // inside temperature reaches 71.
      if (getInsideTemp().getValue() < purgeTempLimit)
      {
        mode = SATISFIED;
      }
      else 
      if (getUseEnthalpy())
      {
        // Enthalpies are computed only on this path and published as outputs, so they show the
        // values used for the decision.
        getOutsideEnthalpy().setValue(Psychrometric.enthalpy((float)getOutsideTemp().getValue(),(float)getOutsideHumidity().getValue()));
        getInsideEnthalpy().setValue(Psychrometric.enthalpy((float)getInsideTemp().getValue(),(float)getInsideHumidity().getValue()));

        // A non-positive enthalpy is treated as a calculation fault. The fault flag is written to
        // that enthalpy's status and the mode becomes INPUT_ERROR.
        boolean outEntError = (getOutsideEnthalpy().getValue() <= 0.0);
        getOutsideEnthalpy().setStatus(BStatus.makeFault(BStatus.make(0), outEntError));

        boolean inEntError = (getInsideEnthalpy().getValue() <= 0.0);
        getInsideEnthalpy().setStatus(BStatus.makeFault(BStatus.make(0), inEntError));

        if (outEntError || inEntError)
        {
          mode = INPUT_ERROR;
        }
        else 
        if (getOutsideEnthalpy().getValue() >= getInsideEnthalpy().getValue())
        {
          // Outside air that is not lower in enthalpy than inside air gives no benefit, so free
          // cooling stops.
          mode = ENTHALPY_NO_FREE_COOLING;
        }
        else 
        if (getOutsideEnthalpy().getValue() <= getInsideEnthalpy().getValue() - Math.abs(getThresholdSpan()))
        {
          mode = ENTHALPY_FREE_COOLING;
        }

      }
      else
      {
        // In temperature-only mode the enthalpy outputs are zeroed and flagged "unused", so stale
        // enthalpy values are not shown.
        getOutsideEnthalpy().setValue(0);
        getInsideEnthalpy().setValue(0);
        getOutsideEnthalpy().setStatus(BStatus.make(0, BFacets.make("unused", true)));
        getInsideEnthalpy().setStatus(BStatus.make(0, BFacets.make("unused", true)));
        
        // Same band logic as enthalpy but on dry-bulb temperature. With inside at 75 and a span of
        // 1, cooling stops at 75 or above and starts at 74 or below; in between the previous mode
        // holds.
        if (getOutsideTemp().getValue() >= getInsideTemp().getValue())
        {
          mode = TEMP_NO_FREE_COOLING;
        }
        else 
        if (getOutsideTemp().getValue() <= getInsideTemp().getValue() - Math.abs(getThresholdSpan()))
        {
          mode = TEMP_FREE_COOLING;
        }
        
      }
    }

    // Every mode except the free-cooling modes drives the output off. Only the two free-cooling
    // modes turn it on.
    switch (mode)
    {
      case DISABLED:
        setOutput(false);
        getCurrentMode().setValue(BNightPurgeMode.disabled);
        break;
      case INPUT_ERROR:
        setOutput(false);
        getCurrentMode().setValue(BNightPurgeMode.inputError);
        break;
      case LOW_TEMPERATURE:
        setOutput(false);
        getCurrentMode().setValue(BNightPurgeMode.lowTemperature);
        break;
      case TEMP_NO_FREE_COOLING:
      case ENTHALPY_NO_FREE_COOLING:
        setOutput(false);
        getCurrentMode().setValue(BNightPurgeMode.noFreeCooling);
        break;
      case TEMP_FREE_COOLING:
      case ENTHALPY_FREE_COOLING:
        setOutput(true);
        getCurrentMode().setValue(BNightPurgeMode.freeCooling);
        break;
      case SATISFIED:
        setOutput(false);
        getCurrentMode().setValue(BNightPurgeMode.satisfied);
        break;
    }

  }
  
  private void setOutput(boolean value)
  {
    // freeCoolingCommand sets the value that means "on", so the output polarity can be inverted.
    // "Off" is always its complement.
    if (value) // Free cooling on
    {
      setFreeCooling(new BStatusBoolean(getFreeCoolingCommand(),BStatus.ok));
    }
    else
    if (getUseNullOutput())
    {
      // With useNullOutput, "off" carries null status. Downstream priority logic can then fall
      // through to other inputs instead of seeing an explicit off.
      setFreeCooling(new BStatusBoolean(!getFreeCoolingCommand(),BStatus.nullStatus));  // Output is null when off
    }
    else
    {
      setFreeCooling(new BStatusBoolean(!getFreeCoolingCommand(),BStatus.ok));  // Output is explicitly off
    }
  }

  /**
   * Holds the pending calculate ticket, cancelled on restart and on stop.
   */
  Clock.Ticket ticket = null;

}
