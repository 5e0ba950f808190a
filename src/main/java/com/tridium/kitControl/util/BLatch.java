package com.tridium.kitControl.util;

import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLatch is the base of the latch components. On each rising edge (false to true) of the clock
 * input the current input value is copied to the output, which then holds it until the next
 * rising edge, whatever the input does in between.
 */
public abstract class BLatch
  extends BComponent
{
////////////////////////////////////////////////////////////////
// Property "clock"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code clock} property.
   * The input is latched when clock goes from false to true.
   * @see #getClock
   * @see #setClock
   */
  public static final Property clock = newProperty(Flags.SUMMARY, new BStatusBoolean(), null);

  /**
   * Get the {@code clock} property.
   * @see #clock
   */
  public BStatusBoolean getClock() { return (BStatusBoolean)get(clock); }

  /**
   * Set the {@code clock} property.
   * @see #clock
   */
  public void setClock(BStatusBoolean v) { set(clock, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLatch.class);

////////////////////////////////////////////////////////////////
// Latch
////////////////////////////////////////////////////////////////

  /**
   * The facets property that each subclass declares.
   */
  public BFacets getFacets() { return (BFacets)get("facets"); }

  /** Set the output to the latched value. */
  public abstract void setOutStatusValue(BStatusValue val);

  /** A copy of the current input value. */
  public abstract BStatusValue getInStatusValue();

  public void started()
    throws Exception
  {
    super.started();
    lastClock = getClock().getValue();
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (!isRunning() || p != clock) return;
    boolean c = getClock().getValue();
    if (c && !lastClock)
      setOutStatusValue(getInStatusValue());
    lastClock = c;
  }

  private boolean lastClock;
}
