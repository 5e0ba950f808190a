package com.tridium.kitControl;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.enums.BPriorityLevel;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BInterstartDelayControl is a boolean writable whose transitions from
 * false to true are delayed by a shared, mutually exclusive delay timer
 * held by a BInterstartDelayMaster.
 * 
 * The master is referenced by the master ord.
 */

public class BInterstartDelayControl
  extends BBooleanWritable
{

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code delay} property. If zero, the master's
   * default delay is used.
   * @see #getDelay
   * @see #setDelay
   */
  public static final Property delay = newProperty(0, BRelTime.DEFAULT, null);

  /**
   * Get the {@code delay} property.
   * Minimum delay between output transitions
   * @see #delay
   */
  public BRelTime getDelay() { return (BRelTime)get(delay); }

  /**
   * Set the {@code delay} property.
   * @see #delay
   */
  public void setDelay(BRelTime v) { set(delay, v, null); }

  /**
   * Slot for the {@code master} property.
   * @see #getMaster
   * @see #setMaster
   */
  public static final Property master = newProperty(0, BOrd.NULL, null);

  /**
   * Get the {@code master} property.
   * Delay timer master referrance
   * @see #master
   */
  public BOrd getMaster() { return (BOrd)get(master); }

  /**
   * Set the {@code master} property.
   * @see #master
   */
  public void setMaster(BOrd v) { set(master, v, null); }

  /**
   * Indicates the start command is pending because the interstart
   * delay timer is in use.
   * Slot for the {@code startPending} property.
   * @see #getStartPending
   * @see #setStartPending
   */
  public static final Property startPending = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);

  /**
   * Get the {@code startPending} property.
   * @see #startPending
   */
  public boolean getStartPending() { return getBoolean(startPending); }

  /**
   * Set the {@code startPending} property.
   * @see #startPending
   */
  public void setStartPending(boolean v) { setBoolean(startPending, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInterstartDelayControl.class);

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  /**
   * Holds the output false until the master grants the start.
   */
  @Override
  public void onExecute(BStatusValue sv, Context cx)
  {
    // Priority resolution runs first, so sv already holds the resolved output before the delay
    // gate is applied.
    super.onExecute(sv, cx);
    
    BStatusBoolean output = (BStatusBoolean)sv;
    // A false output needs no permission and re-arms the gate, so the next true becomes a new
    // false-to-true transition.
    if (!output.getValue())
    {
      wasActive = false;
      return;
    }
    
    // Commands at priority levels 1 and 8 bypass the interstart delay
    if (this instanceof BBooleanWritable)
    {
      // The level comes from the activeLevel status facet, which is read after super.onExecute has
      // run.
      BPriorityLevel activeLevel = getActiveLevel(output);
      // A level 1 or level 8 command returns before wasActive is set. The first later true at a
      // lower level is therefore still treated as a new transition.
      if (activeLevel == BPriorityLevel.level_1 || activeLevel == BPriorityLevel.level_8)
      {
        return;
      }
    }
    
    // only a false to true transition is checked
    if (!wasActive) 
    {
      // Permission is requested only on a transition. Once granted, later true executions pass
      // without asking the master again.
      if (checkInterstartDelay((BBooleanPoint)this))
      {
        wasActive = true;
      }
      else 
      {
        // On denial the output is forced false and tagged startPending. The master re-executes
        // this point when its turn comes.
        output.setValue(false);
        output.setStatus(BStatus.make(output.getStatus(), "startPending", BBoolean.make(true)));
        wasActive = false;
      }
    }  
  }

  /**
   * Reads the active priority level from the status facets,
   * defaulting to level 17.
   */
  BPriorityLevel getActiveLevel(BStatusValue sv)
  {
    // When the activeLevel facet is absent, level 17 is used, which is neither level 1 nor level
    // 8, so the delay still applies.
    return BPriorityLevel.make(sv.getStatus().geti("activeLevel", 17));
  }

  /**
   * Resolve the master referance, which will grant permission
   * to the requesting output in an mutually exclusive fashion
   */
  private boolean checkInterstartDelay(BBooleanPoint bootPt)
  {
    BOrd ord = getMaster();
    BInterstartDelayMaster master = null;

    try
    {
      // If the ord does not resolve, or resolves to something that is not a master, the start is
      // denied and stays pending.
      master = (BInterstartDelayMaster)ord.resolve(this).get();
    }
    catch (Exception e) 
    {
      e.printStackTrace();
      return false;
    }

    // A zero delay asks the master to fall back on its defaultDelay.
    boolean okToStart = master.checkInterstartDelay(bootPt, getDelay());
    if (okToStart)
    {
      // startPending mirrors the latest decision so users can see that the point is waiting.
      setStartPending(false);
    }
    else
    {
      setStartPending(true);
    }
    
    return okToStart;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  private long interstartDelayStartTime;
  private boolean wasActive = false;
}
