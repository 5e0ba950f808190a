package com.tridium.kitControl.constants;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A BEnumConst contains a constant BDynamicEnum value and a set
 * of BFacets to specify the range.
 */
public class BEnumConst extends BComponent
  implements BIStatus, BIEnum
{

////////////////////////////////////////////////////////////////
// Property "facets"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code facets} property.
   * @see com.tridium.kitControl.constants.BEnumConst#getFacets
   * @see com.tridium.kitControl.constants.BEnumConst#setFacets
   */
  public static final Property facets = newProperty(0, BFacets.makeEnum(), null);

  /**
   * Get the {@code facets} property.
   * @see com.tridium.kitControl.constants.BEnumConst#facets
   */
  public BFacets getFacets() { return (BFacets)get(facets); }

  /**
   * Set the {@code facets} property.
   * @see com.tridium.kitControl.constants.BEnumConst#facets
   */
  public void setFacets(BFacets v) { set(facets, v, null); }

////////////////////////////////////////////////////////////////
// Property "out"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code out} property.
   * @see com.tridium.kitControl.constants.BEnumConst#getOut
   * @see com.tridium.kitControl.constants.BEnumConst#setOut
   */
  public static final Property out = newProperty(8, new BStatusEnum(), null);

  /**
   * Get the {@code out} property.
   * @see com.tridium.kitControl.constants.BEnumConst#out
   */
  public BStatusEnum getOut() { return (BStatusEnum)get(out); }

  /**
   * Set the {@code out} property.
   * @see com.tridium.kitControl.constants.BEnumConst#out
   */
  public void setOut(BStatusEnum v) { set(out, v, null); }

////////////////////////////////////////////////////////////////
// Action "set"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code set} action.
   * @see com.tridium.kitControl.constants.BEnumConst#set(BDynamicEnum arg)
   */
  public static final Action set = newAction(256, BDynamicEnum.DEFAULT, null);
  
  /**
   * Invoke the {@code set} action.
   * @see com.tridium.kitControl.constants.BEnumConst#set
   */
  public void set(BDynamicEnum arg) { invoke(set, arg, null); }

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
  public static final Type TYPE = Sys.loadType(BEnumConst.class);

  /**
   * Supplies the facets property as the display range for both the out slot and the set action's
   * argument, so the editor shows the same enum range for each.
   */
  @Override 
  public BFacets getSlotFacets(Slot slot)
  { 
    // The out slot is matched by name while set is matched by identity; either test selects the
    // facets property rather than the default slot facets.
    if (slot.getName().equals("out") || slot == set)
    {
      return getFacets();
    }
    return super.getSlotFacets(slot); 
  }
  
  /**
   * Seeds the set dialog with the current output so an unchanged submit writes back the same
   * ordinal.
   */
  @Override 
  public BValue getActionParameterDefault(Action action)
  {
    if (action == set)
    {
      // Returns the ordinal held by out rather than the default enum, so the dialog's initial
      // value follows the last write.
      return getOut().getValueValue(); 
    }
    return super.getActionParameterDefault(action); 
  }

//////////////////////////////////////////////////////////////////
// Methods
//////////////////////////////////////////////////////////////////
  
  /**
   * Handler for the set action; writes the value to the out property.
   */
  public void doSet(BDynamicEnum value)
  {
    // Writes only the value of out; its status is left as it was, so a constant keeps whatever
    // status the out property already carries.
    getOut().setValue(value);
  }

  /**
   * @see javax.baja.sys.BComponent#toString(Context)
   */
  @Override
  public String toString(Context cx)
  {
    // Renders the out property with its slot facets, so the enum tag comes from the facets range
    // rather than a bare ordinal.
    return propertyValueToString(out, cx);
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
}
