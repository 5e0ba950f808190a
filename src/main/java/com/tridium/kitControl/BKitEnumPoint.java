package com.tridium.kitControl;

import javax.baja.control.BEnumPoint;
import javax.baja.status.BStatus;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BKitEnumPoint a simple extension of BEnumPoint
 * with propagateFlags
 *
 */
public abstract class BKitEnumPoint
  extends BEnumPoint
{

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code propagateFlags} property.
   * Status flags propagated from source value
   * @see #getPropagateFlags
   * @see #setPropagateFlags
   */
  public static final Property propagateFlags = newProperty(0, BStatus.nullStatus, null);

  /**
   * Get the {@code propagateFlags} property.
   * Status flags propagated from source value
   * @see #propagateFlags
   */
  public BStatus getPropagateFlags() { return (BStatus)get(propagateFlags); }

  /**
   * Set the {@code propagateFlags} property.
   * @see #propagateFlags
   */
  public void setPropagateFlags(BStatus v) { set(propagateFlags, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /**
   * The type is registered with the framework. This class is abstract, so only subclasses are
   * instantiated.
   */
  public static final Type TYPE = Sys.loadType(BKitEnumPoint.class);

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  public BStatus propagate(BStatus inStatus)
  {
    // Only the input status bits that are also set in propagateFlags survive. The default
    // nullStatus passes just the null bit, if it is set.
    return BStatus.make(inStatus.getBits() &
                        getPropagateFlags().getBits());
  }
  
}
