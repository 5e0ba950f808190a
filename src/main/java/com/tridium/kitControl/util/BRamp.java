package com.tridium.kitControl.util;

import javax.baja.control.BNumericPoint;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRamp is a point that automatically generates oscillating signals at a
 * configurable rate at a configurable interval.
 *
 */
public class BRamp extends BNumericPoint
  {

    ///////////////////////////////////////////////////////////////////////
    // Configuration Properties
    ///////////////////////////////////////////////////////////////////////

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
    
    /**
     * Slot for the <code>enabled</code> property.
     * If disabled, the block will stop calculating.
     * @see com.tridium.kitControl.util.BRamp#getEnabled
     * @see com.tridium.kitControl.util.BRamp#setEnabled
     */
    public static final Property enabled = newProperty(0, true, null);
    
    /**
     * Get the <code>enabled</code> property.
     * If disabled, the block will stop calculating.
     * @see com.tridium.kitControl.util.BRamp#enabled
     */
    public boolean getEnabled() { return getBoolean(enabled); }
    
    /**
     * Set the <code>enabled</code> property.
     * If disabled, the block will stop calculating.
     * @see com.tridium.kitControl.util.BRamp#enabled
     */
    public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
    
    /**
     * Slot for the <code>period</code> property.
     * The time in milliseconds of one full oscillation period.
     * @see com.tridium.kitControl.util.BRamp#getPeriod
     * @see com.tridium.kitControl.util.BRamp#setPeriod
     */
    public static final Property period = newProperty(0, BRelTime.make(30 * 1000), null);
    
    /**
     * Get the <code>period</code> property.
     * The time in milliseconds of one full oscillation period.
     * @see com.tridium.kitControl.util.BRamp#period
     */
    public BRelTime getPeriod() { return (BRelTime)get(period); }
    
    /**
     * Set the <code>period</code> property.
     * The time in milliseconds of one full oscillation period.
     * @see com.tridium.kitControl.util.BRamp#period
     */
    public void setPeriod(BRelTime v) { set(period, v, null); }
    
    /**
     * Slot for the <code>amplitude</code> property.
     * The distance from the maxima and minima the wave will oscillate.
     * @see com.tridium.kitControl.util.BRamp#getAmplitude
     * @see com.tridium.kitControl.util.BRamp#setAmplitude
     */
    public static final Property amplitude = newProperty(0, 50, null);
    
    /**
     * Get the <code>amplitude</code> property.
     * The distance from the maxima and minima the wave will oscillate.
     * @see com.tridium.kitControl.util.BRamp#amplitude
     */
    public double getAmplitude() { return getDouble(amplitude); }
    
    /**
     * Set the <code>amplitude</code> property.
     * The distance from the maxima and minima the wave will oscillate.
     * @see com.tridium.kitControl.util.BRamp#amplitude
     */
    public void setAmplitude(double v) { setDouble(amplitude, v, null); }
    
    /**
     * Slot for the <code>offset</code> property.
     * The vertical offset of the wave.
     * @see com.tridium.kitControl.util.BRamp#getOffset
     * @see com.tridium.kitControl.util.BRamp#setOffset
     */
    public static final Property offset = newProperty(0, 50, null);
    
    /**
     * Get the <code>offset</code> property.
     * The vertical offset of the wave.
     * @see com.tridium.kitControl.util.BRamp#offset
     */
    public double getOffset() { return getDouble(offset); }
    
    /**
     * Set the <code>offset</code> property.
     * The vertical offset of the wave.
     * @see com.tridium.kitControl.util.BRamp#offset
     */
    public void setOffset(double v) { setDouble(offset, v, null); }
    
    /**
     * Slot for the <code>updateInterval</code> property.
     * How often to adjust the point output. Minimum 1000 ms. Changing this value may change the internal scan schedule.
     * @see com.tridium.kitControl.util.BRamp#getUpdateInterval
     * @see com.tridium.kitControl.util.BRamp#setUpdateInterval
     */
    public static final Property updateInterval = newProperty(0, BRelTime.make(1000L), null);
    
    /**
     * Get the <code>updateInterval</code> property.
     * How often to adjust the point output. Minimum 1000 ms. Changing this value may change the internal scan schedule.
     * @see com.tridium.kitControl.util.BRamp#updateInterval
     */
    public BRelTime getUpdateInterval() { return (BRelTime)get(updateInterval); }
    
    /**
     * Set the <code>updateInterval</code> property.
     * How often to adjust the point output. Minimum 1000 ms. Changing this value may change the internal scan schedule.
     * @see com.tridium.kitControl.util.BRamp#updateInterval
     */
    public void setUpdateInterval(BRelTime v) { set(updateInterval, v, null); }
    
    /**
     * Slot for the <code>waveform</code> property.
     * Shape of ramp function
     * @see com.tridium.kitControl.util.BRamp#getWaveform
     * @see com.tridium.kitControl.util.BRamp#setWaveform
     */
    public static final Property waveform = newProperty(0, BRampWaveform.triangle, null);
    
    /**
     * Get the <code>waveform</code> property.
     * Shape of ramp function
     * @see com.tridium.kitControl.util.BRamp#waveform
     */
    public BRampWaveform getWaveform() { return (BRampWaveform)get(waveform); }
    
    /**
     * Set the <code>waveform</code> property.
     * Shape of ramp function
     * @see com.tridium.kitControl.util.BRamp#waveform
     */
    public void setWaveform(BRampWaveform v) { set(waveform, v, null); }
    
    //endregion Property "waveform"
 
    //region Type
    public Type getType() { return TYPE; }   
    public static final Type TYPE = Sys.loadType(BRamp.class);
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    ///////////////////////////////////////////////////////////////////////
    // Point Hooks
    ///////////////////////////////////////////////////////////////////////

    /**
     * @see javax.baja.sys.BComponent#started()
     * @throws Exception
     */
    @Override
    public void started()
      throws Exception
    {
      // The first value is computed before the timer exists so the output is valid right away
      // rather than after one update interval.
      super.started();
      execute(); // force initial point update
      // Sets start, so the first wave starts at the bottom of its range.
      initTimer();
    }

    /**
     * @see javax.baja.sys.BComponent#stopped()
     * @throws Exception
     */
    @Override
    public void stopped()
      throws Exception
    {
      // The ticket is null when the point was never enabled since it was started; cancelling stops
      // further execute calls after the component stops.
      if (ticket != null)
      {
        ticket.cancel();
      }
      super.stopped();
    }

    /**
     * Init the Ramp's timer
     */
    private void initTimer()
    {
      // Cancelling first keeps only one periodic schedule alive when the interval or enabled state
      // changes.
      if (ticket != null)
      {
        ticket.cancel();
      }
      // Resetting start restarts the wave from its beginning each time the timer is rebuilt.
      start = Clock.ticks();
      // When disabled no ticket is scheduled, so the output only changes on other executes and
      // onExecute then marks it disabled.
      if (getEnabled())
      {
        ticket = Clock.schedulePeriodically(this, getUpdateInterval(), execute, null);
      }
    }

    /**
     * Handles property changes. We handle the update interval and enabled changes so that we can
     * reset our Clock.Ticket.
     * @param prop the property that changed
     * @param context the context of the change
     */
    @Override
    public void changed(Property prop, Context context)
    {
      super.changed(prop, context);

      if (prop == updateInterval || prop == enabled)
      {
        // Values under 1000 ms are forced up to 1000 ms; the set fires changed again, and that
        // second pass reschedules too.
        if (getUpdateInterval().getMillis() < 1000)
        {
          setUpdateInterval(BRelTime.make(1000L));
        }

        // Before start no timer is scheduled here; started() does it.
        if (isRunning())
        {
          initTimer();
        }
      }
    }
    
    @Override
    public void onExecute(BStatusValue statusValue, Context context)
    { 
      if(getEnabled())
      {
        // Clears any disabled status left from when the point was turned off.
        statusValue.setStatus(BStatus.makeDisabled(statusValue.getStatus(), false));

        long      period            = getPeriod().getMillis();
        long      runtime           = Clock.ticks() - start;
        // A period of zero would make this remainder throw ArithmeticException, because it is long
        // arithmetic, so the wave is then held at the start of its period.
        long      millisIntoPeriod  = (period == 0) ? 0 : runtime % period;
        // Example: period 30000 ms and 45000 ms of runtime give 15000 ms into the period, so
        // periodPercent is 0.5.
        double    periodPercent     = (period == 0) ? 0d : ((double)millisIntoPeriod / (double)period); // 0 to 1
        double    amplitude         = getAmplitude();
        double    offset            = getOffset();
        double    value;
        
        switch (getWaveform().getOrdinal())
        {
          case BRampWaveform.TRIANGLE:
            // Rises from offset - amplitude to offset + amplitude at mid-period and falls back.
            // With amplitude 50, offset 50 and periodPercent 0.25 this gives 0 + 12.5 * 4 = 50.
            value = (offset - amplitude) + (((periodPercent < .5d) ? (amplitude * periodPercent): (amplitude * (1d - periodPercent))) * 4d);
            break;
          case BRampWaveform.SAW_TOOTH:
            // Climbs linearly from offset - amplitude to just under offset + amplitude, then drops
            // back at each period boundary.
            value = (offset - amplitude) + (amplitude * periodPercent * 2d);
            break;
          case BRampWaveform.INVERTED_SAW_TOOTH:
            // Mirror of the saw tooth: starts at offset + amplitude and falls linearly toward
            // offset - amplitude.
            value = (offset - amplitude) + (amplitude * (1d - periodPercent) * 2d);
            break;
          // The switch covers every ordinal defined by BRampWaveform, so this branch is reached
          // only if a new ordinal is added without a case here.
          default:
            // Should never get here
            throw new IllegalStateException();
        }

        BStatusNumeric out = ((BStatusNumeric)statusValue);
        out.setValue(value);
      }
      else
      {
        // The stored value is left untouched; only the status shows that the ramp is off.
        statusValue.setStatus(BStatus.makeDisabled(statusValue.getStatus(), true));
      }
    }

    public BIcon getIcon() { return icon; }
    private static final BIcon icon = BIcon.std("control/util/sine.png");
    
    private long start;
    private Clock.Ticket ticket;
  }
