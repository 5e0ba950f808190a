package com.tridium.kitControl.util;

import javax.baja.control.BBooleanPoint;
import javax.baja.log.Log;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A multi-vibrator provides a point (boolean) with a scheduled
 * <code>execute()</code> timed by a <code>period</code> and
 * <code>dutyCycle</code>.
 */
public class BMultiVibrator extends BBooleanPoint
{

  /**
   * Slot for the <code>enabled</code> property.
   * @see #getEnabled
   * @see #setEnabled
   */
  public static final Property enabled = newProperty(0, true, null);
  
  /** 
   * Get the <code>enabled</code> property.
   * @see #enabled
   */
  public boolean getEnabled() { return getBoolean(enabled); }
  
  /** 
   * Set the <code>enabled</code> property.
   * @see #enabled
   */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  /**
   * Slot for the <code>period</code> property.
   * @see #setPeriod
   * @see #getPeriod
   */
  public static final Property period = newProperty(0, BRelTime.make(1000),
    BFacets.make("showMilliseconds", BBoolean.TRUE, "min", BRelTime.make(200)));
  
  /** 
   * Get the <code>period</code> property.
   * @see #period
   */
  public BRelTime getPeriod() { return (BRelTime)get(period); }
  
  /** 
   * Set the <code>period</code> property.
   * @see #period
   */
  public void setPeriod(BRelTime v) { set(period, v, null); }
  
  /**
   * Slot for the <code>dutyCycle</code> property.
   * @see #setDutyCycle
   * @see #getDutyCycle
   */
  public static final Property dutyCycle = newProperty(0, 50, 
    BFacets.make("min", BInteger.make(0), "max", BInteger.make(100)));
  
  /** 
   * Get the <code>dutyCycle</code> property.
   * @see #dutyCycle
   */
  public int getDutyCycle() { return getInt(dutyCycle); }
  
  /** 
   * Set the <code>dutyCycle</code> property.
   * @see #dutyCycle
   */
  public void setDutyCycle(int v) { setInt(dutyCycle, v, null); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////    
  
  /** Returns <code>TYPE</code>. */
  public Type getType() { return TYPE; }
  /**
   * Type registration for this class; getType returns it.
   */
  public static final Type TYPE = Sys.loadType(BMultiVibrator.class);

////////////////////////////////////////////////////////////////
// BObject lifecycle
////////////////////////////////////////////////////////////////
  
  /**
   * Starts the timer.
   */
  public void started()
    throws Exception
  {
    // The point's own startup runs before the first execute is scheduled.
    super.started();
    initTimer();
  }
  
  /**
   * Stops the timer.
   */
  public void stopped()
    throws Exception
  {
    synchronized(this)
    {
      if (ticket != null)
        ticket.cancel();
      ticket = null;
    }
    super.stopped();
  }
  
  /**
   * This initializes the <code>high</code> and <code>low</code> time
   * fields and, when enabled, schedules the next execute after the low time.
   */
  private synchronized void initTimer()
  {
    int dutyCycle     = getDutyCycle();
    
    // Clamps dutyCycle to 0 through 100, so the computed times are never negative and never exceed
    // the period.
    if(dutyCycle <= 0)
      dutyCycle = 0;
    if(dutyCycle >= 100)
      dutyCycle = 100;
    
    // Integer division truncates each part on its own. With a period of 1000 and a duty cycle of
    // 33, high is 330 and low is 670. With a period of 1001 and a duty cycle of 50, both are 500,
    // so one cycle lasts 1000 ms, not 1001.
    highTime = (getPeriod().getMillis() * dutyCycle) / 100;  // truncation here
    lowTime  = (getPeriod().getMillis() * (100 - dutyCycle)) / 100;  // truncation here
    
    // Cancels any pending execute, so a re-init leaves at most one scheduled ticket.
    if (ticket != null)
      ticket.cancel();
    
    // The first execute fires after the low time. Since high starts false, that execute switches
    // the output high. When disabled, no ticket is scheduled, so the output stops changing.
    if(getEnabled())
      ticket = Clock.schedule(this, BRelTime.make(lowTime), execute, null);
  } 

////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  public void changed(Property prop, Context cx)
  {
    super.changed(prop, cx);
    
    // Re-inits only while running. Changes made before start are picked up by started().
    if( (prop == period || prop == dutyCycle || prop == enabled) && isRunning())
    {
      initTimer();
    }
  }

////////////////////////////////////////////////////////////////
// Execute
////////////////////////////////////////////////////////////////
  
  public synchronized void onExecute(BStatusValue value, Context cx)
  {
    // While disabled, executes leave the output value unchanged.
    if(getEnabled())
    {
      // A 0% duty cycle forces the output low. No ticket is rescheduled here, so executes stop
      // until initTimer runs again.
      if(highTime <= 0)
      {
        high = false;
      }
      else if(lowTime <= 0)
      {
        high = true;
      }
      else
      {
        // Toggles the state and schedules the next execute for the duration of the new state: low
        // time after going low, high time after going high.
        if(high)
        {
          high = false;
          if (ticket != null)  
            ticket.cancel();
          ticket = Clock.schedule(this, BRelTime.make(lowTime), execute, null);
        }
        else
        {
          high = true;
          if (ticket != null)  
            ticket.cancel();
          ticket = Clock.schedule(this, BRelTime.make(highTime), execute, null);
        }
      }
      
      // Writes the toggled state into the point's output value. The cast assumes a boolean status
      // value.
      BStatusBoolean out = (BStatusBoolean)value;
      out.setValue(high);
    }
  }
  
////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////
  
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("control/util/sine.png");
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  private Clock.Ticket ticket = null;
  static final Log log = Log.getLog("kitControl");
  private long start;
  private long highTime;
  private long lowTime;
  /**
   * The output state starts low. The first timed execute turns it high.
   */
  private boolean high = false;

}
