package com.tridium.kitControl.conversion;

import com.tridium.kitControl.enums.BNullValueOverrideSelect;

import javax.baja.status.BStatusEnum;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Unwraps a status enum input into a plain BDynamicEnum output, with null handling inherited from
 * BStatusValueToValue through onNullInValue.
 */
public class BStatusEnumToEnum 
  extends BStatusValueToValue
{

////////////////////////////////////////////////////////////////
// Property "facets"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code facets} property.
   * @see com.tridium.kitControl.conversion.BStatusEnumToEnum#getFacets
   * @see com.tridium.kitControl.conversion.BStatusEnumToEnum#setFacets
   */
  public static final Property facets = newProperty(0, BFacets.makeEnum(), null);

  /**
   * Get the {@code facets} property.
   * @see com.tridium.kitControl.conversion.BStatusEnumToEnum#facets
   */
  public BFacets getFacets() { return (BFacets)get(facets); }

  /**
   * Set the {@code facets} property.
   * @see com.tridium.kitControl.conversion.BStatusEnumToEnum#facets
   */
  public void setFacets(BFacets v) { set(facets, v, null); }

////////////////////////////////////////////////////////////////
// Property "in"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code in} property.
   * @see com.tridium.kitControl.conversion.BStatusEnumToEnum#getIn
   * @see com.tridium.kitControl.conversion.BStatusEnumToEnum#setIn
   */
  public static final Property in = newProperty(10, new BStatusEnum(), null);

  /**
   * Get the {@code in} property.
   * @see com.tridium.kitControl.conversion.BStatusEnumToEnum#in
   */
  public BStatusEnum getIn() { return (BStatusEnum)get(in); }

  /**
   * Set the {@code in} property.
   * @see com.tridium.kitControl.conversion.BStatusEnumToEnum#in
   */
  public void setIn(BStatusEnum v) { set(in, v, null); }

////////////////////////////////////////////////////////////////
// Property "out"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code out} property.
   * @see com.tridium.kitControl.conversion.BStatusEnumToEnum#getOut
   * @see com.tridium.kitControl.conversion.BStatusEnumToEnum#setOut
   */
  public static final Property out = newProperty(11, BDynamicEnum.make(0), null);

  /**
   * Get the {@code out} property.
   * @see com.tridium.kitControl.conversion.BStatusEnumToEnum#out
   */
  public BDynamicEnum getOut() { return (BDynamicEnum)get(out); }

  /**
   * Set the {@code out} property.
   * @see com.tridium.kitControl.conversion.BStatusEnumToEnum#out
   */
  public void setOut(BDynamicEnum v) { set(out, v, null); }

////////////////////////////////////////////////////////////////
// Property "onNullInValue"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code onNullInValue} property.
   * @see com.tridium.kitControl.conversion.BStatusEnumToEnum#getOnNullInValue
   * @see com.tridium.kitControl.conversion.BStatusEnumToEnum#setOnNullInValue
   */
  public static final Property onNullInValue = newProperty(0, BNullValueOverrideSelect.useInValue, null);

  /**
   * Get the {@code onNullInValue} property.
   * @see com.tridium.kitControl.conversion.BStatusEnumToEnum#onNullInValue
   */
  public BNullValueOverrideSelect getOnNullInValue() { return (BNullValueOverrideSelect)get(onNullInValue); }

  /**
   * Set the {@code onNullInValue} property.
   * @see com.tridium.kitControl.conversion.BStatusEnumToEnum#onNullInValue
   */
  public void setOnNullInValue(BNullValueOverrideSelect v) { set(onNullInValue, v, null); }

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
  public static final Type TYPE = Sys.loadType(BStatusEnumToEnum.class);

  /**
   * Computes out once on start so it is valid before the first change on in.
   */
  @Override 
  public void started() 
  {
    execute();
  }
  

  /**
   * A change on in recomputes out; other property changes go to the base class.
   */
  @Override 
  public void changed(Property p, Context cx)
  {
    // Changes arriving before start or after stop are skipped; started() brings out up to date.
    if (!isRunning()) 
    {
      return;
    }
    
    // Identity comparison works here because each slot is one static instance.
    if (p == in) 
    {
      execute();
    }
    else 
    {
      // Lets the base class react to its own properties such as onNullInValue.
      super.changed(p, cx);
    }
  }

  /**
   * calculate() must return a BDynamicEnum to match getOutType(); any other result would fail the
   * cast.
   */
  @Override
  public void execute() 
  {
    // The status of in is dropped, and out carries only the enum that calculate() returned.
    setOut((BDynamicEnum) calculate(getIn()));
  }

  @Override
  public Type getOutType() 
  {
    return BDynamicEnum.TYPE;
  }
  
  public String toString(Context cx)
  {
    // Uses the enum's own text form, without the facets of the out slot.
    return getOut().toString(cx);
  }
  
  /**
   * Use the facets property for the out slot.
   */
  public BFacets getSlotFacets(Slot slot) 
  {
    // The out slot shows its ordinal against the enum range stored in facets.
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
   * Gives the base class the same facets that the out slot displays.
   */
  @Override
  public BFacets getOutFacets() 
  {
    return getFacets();
  }
  
  /**
   * Icon for this component.
   */
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("control/control.png");
}
