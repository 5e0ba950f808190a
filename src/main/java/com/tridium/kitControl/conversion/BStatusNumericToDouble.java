package com.tridium.kitControl.conversion;

import com.tridium.kitControl.enums.BNullValueOverrideSelect;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

/**
 * Unwraps a status numeric input into a plain double output, with null handling inherited from
 * BStatusValueToValue through onNullInValue.
 */
public class BStatusNumericToDouble 
  extends BStatusValueToValue
{

////////////////////////////////////////////////////////////////
// Property "facets"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code facets} property.
   * @see com.tridium.kitControl.conversion.BStatusNumericToDouble#getFacets
   * @see com.tridium.kitControl.conversion.BStatusNumericToDouble#setFacets
   */
  public static final Property facets = newProperty(0, BFacets.make("units", BUnit.NULL, "precision", BInteger.make(1)), null);

  /**
   * Get the {@code facets} property.
   * @see com.tridium.kitControl.conversion.BStatusNumericToDouble#facets
   */
  public BFacets getFacets() { return (BFacets)get(facets); }

  /**
   * Set the {@code facets} property.
   * @see com.tridium.kitControl.conversion.BStatusNumericToDouble#facets
   */
  public void setFacets(BFacets v) { set(facets, v, null); }

////////////////////////////////////////////////////////////////
// Property "out"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code out} property.
   * @see com.tridium.kitControl.conversion.BStatusNumericToDouble#getOut
   * @see com.tridium.kitControl.conversion.BStatusNumericToDouble#setOut
   */
  public static final Property out = newProperty(11, 0.0, null);

  /**
   * Get the {@code out} property.
   * @see com.tridium.kitControl.conversion.BStatusNumericToDouble#out
   */
  public double getOut() { return getDouble(out); }

  /**
   * Set the {@code out} property.
   * @see com.tridium.kitControl.conversion.BStatusNumericToDouble#out
   */
  public void setOut(double v) { setDouble(out, v, null); }

////////////////////////////////////////////////////////////////
// Property "in"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code in} property.
   * @see com.tridium.kitControl.conversion.BStatusNumericToDouble#getIn
   * @see com.tridium.kitControl.conversion.BStatusNumericToDouble#setIn
   */
  public static final Property in = newProperty(10, new BStatusNumeric(), null);

  /**
   * Get the {@code in} property.
   * @see com.tridium.kitControl.conversion.BStatusNumericToDouble#in
   */
  public BStatusNumeric getIn() { return (BStatusNumeric)get(in); }

  /**
   * Set the {@code in} property.
   * @see com.tridium.kitControl.conversion.BStatusNumericToDouble#in
   */
  public void setIn(BStatusNumeric v) { set(in, v, null); }

////////////////////////////////////////////////////////////////
// Property "onNullInValue"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code onNullInValue} property.
   * @see com.tridium.kitControl.conversion.BStatusNumericToDouble#getOnNullInValue
   * @see com.tridium.kitControl.conversion.BStatusNumericToDouble#setOnNullInValue
   */
  public static final Property onNullInValue = newProperty(0, BNullValueOverrideSelect.useInValue, null);

  /**
   * Get the {@code onNullInValue} property.
   * @see com.tridium.kitControl.conversion.BStatusNumericToDouble#onNullInValue
   */
  public BNullValueOverrideSelect getOnNullInValue() { return (BNullValueOverrideSelect)get(onNullInValue); }

  /**
   * Set the {@code onNullInValue} property.
   * @see com.tridium.kitControl.conversion.BStatusNumericToDouble#onNullInValue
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
  public static final Type TYPE = Sys.loadType(BStatusNumericToDouble.class);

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
   * calculate() must return a BDouble to match getOutType(); any other result would fail the cast.
   */
  @Override
  public void execute()
  {
    // The status of in is dropped, and only the numeric value reaches out.
    setOut(((BDouble)calculate(getIn())).getDouble());
  }
    
  @Override
  public Type getOutType() 
  {
    return BDouble.TYPE;
  }
  
  /**
   * Wraps the primitive for formatting, without the units or precision held in facets.
   */
  public String toString(Context cx)
  {
    return BDouble.make(getOut()).toString(cx);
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
