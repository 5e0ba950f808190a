/*
 * Base class for the math blocks, built on BNumericPoint. It adds a propagateFlags status mask,
 * which subclasses apply through propagate to decide which input status bits reach the output. It
 * also attaches custom field editors to that mask.
 */
package com.tridium.kitControl.math;

import javax.baja.control.BNumericPoint;
import javax.baja.status.BStatus;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BMath is the base class for math components
 *
 */
abstract public class BMath
    extends BNumericPoint
{
  /*----------------------------------------
   * Propagate Flags
   *----------------------------------------*/

  public BStatus getPropagateFlags() { return (BStatus)get(propagateFlags); }
  public void setPropagateFlags(BStatus v) { set(propagateFlags, v, null); }
  /**
   * Holds a mask rather than a live status; only the bits set here can pass from inputs to the
   * output.
   */
  public static final Property propagateFlags = newProperty(0, BStatus.ok, null);

  /*----------------------------------------
   * Component
   *----------------------------------------*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMath.class);
  private static final BFacets PROPAGATE_FACETS =
      BFacets.make("fieldEditor", BString.make("kitControl:PropagateFlagsFE"), 
                   "uxFieldEditor", BString.make("kitControl:PropagateFlagsEditor"));

  // Override getSlotFacets to return the PROPAGATE_FACETS for the propagateFlags slot
  @Override
  public BFacets getSlotFacets(Slot slot) { 
    // Matches by slot name, so any slot named propagateFlags gets the two editor facets, Workbench
    // and UX. Every other slot falls back to the inherited facets.
    if (slot.getName().equals("propagateFlags")) return PROPAGATE_FACETS;
    return super.getSlotFacets(slot);
  }

///////////////////////////////////////////////////////////////
// Implementation
///////////////////////////////////////////////////////////////

  public BStatus propagate(BStatus s)
  {
    // Bitwise AND of the given bits with the mask. Input bits fault|stale with a mask of fault
    // alone yield fault.
    return BStatus.make(s.getBits() & getPropagateFlags().getBits());
  }
}
