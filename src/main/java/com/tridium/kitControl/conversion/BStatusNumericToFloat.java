package com.tridium.kitControl.conversion;

import com.tridium.kitControl.enums.BNullValueOverrideSelect;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BNumber;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

/**
 * Unwraps a status numeric input into a plain float output, with null handling inherited from
 * BStatusValueToValue through onNullInValue.
 */
public class BStatusNumericToFloat 
  extends BStatusValueToValue
{

////////////////////////////////////////////////////////////////
// Property "facets"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code facets} property.
   * @see com.tridium.kitControl.conversion.BStatusNumericToFloat#getFacets
   * @see com.tridium.kitControl.conversion.BStatusNumericToFloat#setFacets
   */
  public static final Property facets = newProperty(0, BFacets.make("units", BUnit.NULL, "precision", BInteger.make(1)), null);

  /**
   * Get the {@code facets} property.
   * @see com.tridium.kitControl.conversion.BStatusNumericToFloat#facets
   */
  public BFacets getFacets() { return (BFacets)get(facets); }

  /**
   * Set the {@code facets} property.
   * @see com.tridium.kitControl.conversion.BStatusNumericToFloat#facets
   */
  public void setFacets(BFacets v) { set(facets, v, null); }

////////////////////////////////////////////////////////////////
// Property "out"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code out} property.
   * @see com.tridium.kitControl.conversion.BStatusNumericToFloat#getOut
   * @see com.tridium.kitControl.conversion.BStatusNumericToFloat#setOut
   */
  public static final Property out = newProperty(11, 0.0F, null);

  /**
   * Get the {@code out} property.
   * @see com.tridium.kitControl.conversion.BStatusNumericToFloat#out
   */
  public float getOut() { return getFloat(out); }

  /**
   * Set the {@code out} property.
   * @see com.tridium.kitControl.conversion.BStatusNumericToFloat#out
   */
  public void setOut(float v) { setFloat(out, v, null); }

////////////////////////////////////////////////////////////////
// Property "in"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code in} property.
   * @see com.tridium.kitControl.conversion.BStatusNumericToFloat#getIn
   * @see com.tridium.kitControl.conversion.BStatusNumericToFloat#setIn
   */
  public static final Property in = newProperty(10, new BStatusNumeric(), null);

  /**
   * Get the {@code in} property.
   * @see com.tridium.kitControl.conversion.BStatusNumericToFloat#in
   */
  public BStatusNumeric getIn() { return (BStatusNumeric)get(in); }

  /**
   * Set the {@code in} property.
   * @see com.tridium.kitControl.conversion.BStatusNumericToFloat#in
   */
  public void setIn(BStatusNumeric v) { set(in, v, null); }

////////////////////////////////////////////////////////////////
// Property "onNullInValue"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code onNullInValue} property.
   * @see com.tridium.kitControl.conversion.BStatusNumericToFloat#getOnNullInValue
   * @see com.tridium.kitControl.conversion.BStatusNumericToFloat#setOnNullInValue
   */
  public static final Property onNullInValue = newProperty(0, BNullValueOverrideSelect.useInValue, null);

  /**
   * Get the {@code onNullInValue} property.
   * @see com.tridium.kitControl.conversion.BStatusNumericToFloat#onNullInValue
   */
  public BNullValueOverrideSelect getOnNullInValue() { return (BNullValueOverrideSelect)get(onNullInValue); }

  /**
   * Set the {@code onNullInValue} property.
   * @see com.tridium.kitControl.conversion.BStatusNumericToFloat#onNullInValue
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
  public static final Type TYPE = Sys.loadType(BStatusNumericToFloat.class);
 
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
    
    // Compared with equals, which gives the same result as identity for a static slot.
    if (p.equals(in)) 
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
   * The result is cast to BNumber rather than BFloat, so calculate() may return any numeric
   * wrapper.
   */
  @Override
  public void execute()
  {
    // The conversion to float narrows a double input, so 0.1 becomes the nearest float and very
    // large values become infinity.
    setOut(((BNumber)calculate(getIn())).getFloat());
  }
    
  /**
   * Tells the base class which value type calculate() should produce.
   */
  @Override
  public Type getOutType() 
  {
    return BFloat.TYPE;
  }
  
  public String toString(Context cx)
  {
    // Wraps the primitive for formatting, without the units or precision held in facets.
    return BFloat.make(getOut()).toString(cx);
  }
  
  /**
   * Use the facets property for the out slot.
   */
  public BFacets getSlotFacets(Slot slot) 
  {
    // The out slot is displayed with the facets units and with a precision of 1 by default.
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
