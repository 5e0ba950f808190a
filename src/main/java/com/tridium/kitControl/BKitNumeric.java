package com.tridium.kitControl;

import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BKitNumeric is a base class for simple numeric descendants.
 * It provides facets for the out slot and flags for
 * propagating status bits from the input.
 *
 */
public abstract class BKitNumeric
  extends BComponent
{

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code facets} property.
   * The facets for the out property.
   * @see #getFacets
   * @see #setFacets
   */
  public static final Property facets = newProperty(0, BFacets.makeNumeric(), null);

  /**
   * Get the {@code facets} property.
   * The facets for the out property.
   * @see #facets
   */
  public BFacets getFacets() { return (BFacets)get(facets); }

  /**
   * Set the {@code facets} property.
   * @see #facets
   */
  public void setFacets(BFacets v) { set(facets, v, null); }

  /**
   * Slot for the {@code propagateFlags} property.
   * Bad status flags which will propagated to the output
   * @see #getPropagateFlags
   * @see #setPropagateFlags
   */
  public static final Property propagateFlags = newProperty(0, BStatus.ok, null);

  /**
   * Get the {@code propagateFlags} property.
   * Bad status flags which will propagated to the output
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
  public static final Type TYPE = Sys.loadType(BKitNumeric.class);

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  private static final BFacets PROPAGATE_FACETS =
    BFacets.make("fieldEditor",BString.make("kitControl:PropagateFlagsFE"),
                 "uxFieldEditor", BString.make("kitControl:PropagateFlagsEditor")
                );

  /** 
   * Return the PROPAGATE_FACETS for propagation flags
   */
  @Override 
  public BFacets getSlotFacets(Slot slot)
  {
    // Slots are matched by name, so subclasses can rely on these slot names staying unchanged. The
    // field editor facets give propagateFlags its own flag editor.
    if (slot.getName().equals("propagateFlags"))
      return PROPAGATE_FACETS;
    // The facets slot reports its own value as its facets, so its editor shows the configured
    // units and precision. The out slot uses the same facets.
    if (slot.getName().equals("facets") || slot.getName().equals("out"))
      return getFacets();
    // Every other slot falls through to the default facets.
    return super.getSlotFacets(slot);
  }

  /**
   * Logically AND the status flag bits from the input with the flags 
   * in property propagateFlags.
   */
  public BStatus propagate(BStatus inStatus)
  {
    // The AND passes only the status bits selected in propagateFlags. With the default BStatus.ok
    // no bits are set, so every output status is ok.
    return BStatus.make(inStatus.getBits() &
                        getPropagateFlags().getBits());
  }
}
