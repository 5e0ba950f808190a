package com.tridium.kitControl.conversion;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Converts a BDynamicEnum input into a BStatusEnum output.
 */
public class BEnumToStatusEnum
  extends    BComponent
  implements BIStatus, BIEnum
{

////////////////////////////////////////////////////////////////
// Property "facets"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code facets} property.
   * @see com.tridium.kitControl.conversion.BEnumToStatusEnum#getFacets
   * @see com.tridium.kitControl.conversion.BEnumToStatusEnum#setFacets
   */
  public static final Property facets = newProperty(0, BFacets.makeEnum(), null);

  /**
   * Get the {@code facets} property.
   * @see com.tridium.kitControl.conversion.BEnumToStatusEnum#facets
   */
  public BFacets getFacets() { return (BFacets)get(facets); }

  /**
   * Set the {@code facets} property.
   * @see com.tridium.kitControl.conversion.BEnumToStatusEnum#facets
   */
  public void setFacets(BFacets v) { set(facets, v, null); }

////////////////////////////////////////////////////////////////
// Property "in"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code in} property.
   * @see com.tridium.kitControl.conversion.BEnumToStatusEnum#getIn
   * @see com.tridium.kitControl.conversion.BEnumToStatusEnum#setIn
   */
  public static final Property in = newProperty(10, BDynamicEnum.make(0), null);

  /**
   * Get the {@code in} property.
   * @see com.tridium.kitControl.conversion.BEnumToStatusEnum#in
   */
  public BDynamicEnum getIn() { return (BDynamicEnum)get(in); }

  /**
   * Set the {@code in} property.
   * @see com.tridium.kitControl.conversion.BEnumToStatusEnum#in
   */
  public void setIn(BDynamicEnum v) { set(in, v, null); }

////////////////////////////////////////////////////////////////
// Property "out"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code out} property.
   * @see com.tridium.kitControl.conversion.BEnumToStatusEnum#getOut
   * @see com.tridium.kitControl.conversion.BEnumToStatusEnum#setOut
   */
  public static final Property out = newProperty(11, new BStatusEnum(), null);

  /**
   * Get the {@code out} property.
   * @see com.tridium.kitControl.conversion.BEnumToStatusEnum#out
   */
  public BStatusEnum getOut() { return (BStatusEnum)get(out); }

  /**
   * Set the {@code out} property.
   * @see com.tridium.kitControl.conversion.BEnumToStatusEnum#out
   */
  public void setOut(BStatusEnum v) { set(out, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /**
   * Get the type for this class.
   */
  public Type getType() { return TYPE; }
  
  /**
   * The type for this class.
   */
  public static final Type TYPE = Sys.loadType(BEnumToStatusEnum.class);

//////////////////////////////////////////////////////////////////
// Methods
//////////////////////////////////////////////////////////////////
  
  @Override 
  public void started() 
  {
    // Copies in to out on start so out matches in before any change event arrives; changed() skips
    // events until the component is running.
    getOut().setValue(getIn().getEnum());
  }
  
  /**
   * Propagates in to out whenever in changes; other property changes are left to the default
   * handling.
   */
  @Override 
  public void changed(Property p, Context cx)
  {
    // Changes made while loading or stopped are ignored here, and started() performs the initial
    // copy instead.
    if (!isRunning()) 
    {
      return;
    }
    
    if (p == in) 
    {
      // Only the value of out is replaced, so the status of out is never touched by this
      // component.
      getOut().setValue(getIn().getEnum());
    }
  }
  
  public String toString(Context cx)
  {
    // Uses the out value's own text form, without the facets of the out slot.
    return getOut().toString(cx);
  }
  
  /**
   * Use the facets property for the out slot.
   */
  public BFacets getSlotFacets(Slot slot) 
  {
    // The out slot takes its enum range from the facets property, so the out value is displayed
    // against that range.
    if (slot == out)
    {
      return getFacets();
    }
    else
    {
      return super.getSlotFacets(slot);
    }
  }
   
  /**
   * @see javax.baja.status.BIStatus#getStatus()
   */
  public BStatus getStatus() { return getOut().getStatus(); }
  

  /**
   * @see javax.baja.sys.BIEnum#getEnum()
   */
  public final BEnum getEnum() { return getOut().getEnum(); }
  
  /**
   * @see javax.baja.sys.BIEnum#getEnumFacets()
   */
  public final BFacets getEnumFacets() { return getFacets(); }
  
  /**
   * Icon for this component.
   */
  public BIcon getIcon() { return icon; }
  /**
   * One icon instance is shared by every instance of this component.
   */
  private static final BIcon icon = BIcon.std("control/control.png");
}
