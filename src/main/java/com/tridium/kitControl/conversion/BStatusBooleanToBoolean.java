package com.tridium.kitControl.conversion;

import com.tridium.kitControl.enums.BNullValueOverrideSelect;

import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Unwraps a status boolean input into a plain boolean output, with null handling inherited from
 * BStatusValueToValue through onNullInValue.
 */
public class BStatusBooleanToBoolean 
  extends BStatusValueToValue
{

////////////////////////////////////////////////////////////////
// Property "facets"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code facets} property.
   * @see com.tridium.kitControl.conversion.BStatusBooleanToBoolean#getFacets
   * @see com.tridium.kitControl.conversion.BStatusBooleanToBoolean#setFacets
   */
  public static final Property facets = newProperty(0, BFacets.makeBoolean(), null);

  /**
   * Get the {@code facets} property.
   * @see com.tridium.kitControl.conversion.BStatusBooleanToBoolean#facets
   */
  public BFacets getFacets() { return (BFacets)get(facets); }

  /**
   * Set the {@code facets} property.
   * @see com.tridium.kitControl.conversion.BStatusBooleanToBoolean#facets
   */
  public void setFacets(BFacets v) { set(facets, v, null); }

////////////////////////////////////////////////////////////////
// Property "in"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code in} property.
   * @see com.tridium.kitControl.conversion.BStatusBooleanToBoolean#getIn
   * @see com.tridium.kitControl.conversion.BStatusBooleanToBoolean#setIn
   */
  public static final Property in = newProperty(10, new BStatusBoolean(), null);

  /**
   * Get the {@code in} property.
   * @see com.tridium.kitControl.conversion.BStatusBooleanToBoolean#in
   */
  public BStatusBoolean getIn() { return (BStatusBoolean)get(in); }

  /**
   * Set the {@code in} property.
   * @see com.tridium.kitControl.conversion.BStatusBooleanToBoolean#in
   */
  public void setIn(BStatusBoolean v) { set(in, v, null); }

////////////////////////////////////////////////////////////////
// Property "out"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code out} property.
   * @see com.tridium.kitControl.conversion.BStatusBooleanToBoolean#getOut
   * @see com.tridium.kitControl.conversion.BStatusBooleanToBoolean#setOut
   */
  public static final Property out = newProperty(11, false, null);

  /**
   * Get the {@code out} property.
   * @see com.tridium.kitControl.conversion.BStatusBooleanToBoolean#out
   */
  public boolean getOut() { return getBoolean(out); }

  /**
   * Set the {@code out} property.
   * @see com.tridium.kitControl.conversion.BStatusBooleanToBoolean#out
   */
  public void setOut(boolean v) { setBoolean(out, v, null); }

////////////////////////////////////////////////////////////////
// Property "onNullInValue"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code onNullInValue} property.
   * @see com.tridium.kitControl.conversion.BStatusBooleanToBoolean#getOnNullInValue
   * @see com.tridium.kitControl.conversion.BStatusBooleanToBoolean#setOnNullInValue
   */
  public static final Property onNullInValue = newProperty(0, BNullValueOverrideSelect.useInValue, null);

  /**
   * Get the {@code onNullInValue} property.
   * @see com.tridium.kitControl.conversion.BStatusBooleanToBoolean#onNullInValue
   */
  public BNullValueOverrideSelect getOnNullInValue() { return (BNullValueOverrideSelect)get(onNullInValue); }

  /**
   * Set the {@code onNullInValue} property.
   * @see com.tridium.kitControl.conversion.BStatusBooleanToBoolean#onNullInValue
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
  public static final Type TYPE = Sys.loadType(BStatusBooleanToBoolean.class);
 
  /**
   * Computes out once on start so it is valid before the first change on in.
   */
  @Override 
  public void started() 
  {
    execute();
  }
  
  
  /**
   * A change on in recomputes out; other property changes, such as onNullInValue, go to the base
   * class.
   */
  @Override 
  public void changed(Property p, Context cx)
  {
    // Changes arriving before start or after stop are skipped; started() brings out up to date.
    if (!isRunning()) 
    {
      return;
    }
    
    // Compared with equals rather than identity, which gives the same result for a static slot.
    if (p.equals(in)) 
    {
      execute();
    }
    else 
    {
      // Lets the base class react to changes in its own properties such as onNullInValue.
      super.changed(p, cx);
    }
  }
  
  
  /**
   * calculate() is expected to return a BBoolean because getOutType() names BBoolean.TYPE; any
   * other result would fail the cast.
   */
  @Override
  public void execute()
  {
    // The status of in is dropped here, and out keeps only the boolean that calculate() produced.
    setOut(((BBoolean)calculate(getIn())).getBoolean());
  }
  
  /**
   * Tells the base class which value type calculate() must produce for this converter.
   */
  @Override
  public Type getOutType() 
  {
    return BBoolean.TYPE;
  }
  
  public String toString(Context cx)
  {
    // Wraps the primitive so it is formatted the same way as other boolean values.
    return BBoolean.make(getOut()).toString(cx);
  }
  
  /**
   * Use the facets property for the out slot.
   */
  public BFacets getSlotFacets(Slot slot) 
  {
    // The out slot is displayed with the facets property, for example its true and false text.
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
