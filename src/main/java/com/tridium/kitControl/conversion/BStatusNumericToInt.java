package com.tridium.kitControl.conversion;

import com.tridium.kitControl.enums.BNullValueOverrideSelect;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BFacets;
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
 * This simple component accepts any baja status numeric value
 * for the "in" slot and provides that numeric value as an integer
 * value for the "out" slot.
 *
 */
public class BStatusNumericToInt extends BStatusValueToValue
{

////////////////////////////////////////////////////////////////
// Property "facets"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code facets} property.
   * @see #getFacets
   * @see #setFacets
   */
  public static final Property facets = newProperty(0, BFacets.make(BFacets.UNITS, BUnit.NULL, BFacets.RADIX, BInteger.make(10)), null);

  /**
   * Get the {@code facets} property.
   * @see #facets
   */
  public BFacets getFacets() { return (BFacets)get(facets); }

  /**
   * Set the {@code facets} property.
   * @see #facets
   */
  public void setFacets(BFacets v) { set(facets, v, null); }

////////////////////////////////////////////////////////////////
// Property "out"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code out} property.
   * Out value of this component. Read-only
   * @see #getOut
   * @see #setOut
   */
  public static final Property out = newProperty(11, 0, null);

  /**
   * Get the {@code out} property.
   * Out value of this component. Read-only
   * @see #out
   */
  public int getOut() { return getInt(out); }

  /**
   * Set the {@code out} property.
   * Out value of this component. Read-only
   * @see #out
   */
  public void setOut(int v) { setInt(out, v, null); }

////////////////////////////////////////////////////////////////
// Property "in"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code in} property.
   * @see #getIn
   * @see #setIn
   */
  public static final Property in = newProperty(10, new BStatusNumeric(), null);

  /**
   * Get the {@code in} property.
   * @see #in
   */
  public BStatusNumeric getIn() { return (BStatusNumeric)get(in); }

  /**
   * Set the {@code in} property.
   * @see #in
   */
  public void setIn(BStatusNumeric v) { set(in, v, null); }

////////////////////////////////////////////////////////////////
// Property "onNullInValue"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code onNullInValue} property.
   * @see #getOnNullInValue
   * @see #setOnNullInValue
   */
  public static final Property onNullInValue = newProperty(0, BNullValueOverrideSelect.useInValue, null);

  /**
   * Get the {@code onNullInValue} property.
   * @see #onNullInValue
   */
  @Override
  public BNullValueOverrideSelect getOnNullInValue() { return (BNullValueOverrideSelect)get(onNullInValue); }
  @Override
  public void setOnNullInValue(BNullValueOverrideSelect v) { set(onNullInValue, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /**
   * Registers this class with the Baja type system; getType returns it so the framework can
   * resolve slots and the output type.
   */
  public static final Type TYPE = Sys.loadType(BStatusNumericToInt.class);

  /**
   * Start method
   */
  @Override
  public void started()
  {
    // Computes the output once on start so "out" reflects the current "in" without waiting for a
    // change event.
    execute();
  }

  /**
   * Whenever an input property changes, this component's
   * output value will be updated.
   */
  @Override
  public void changed(Property p, Context cx)
  {
    // Ignores changes made while the component is not running, such as those during load or
    // decode, so execute never runs on a half-initialized component.
    if(!isRunning()) return;
    // Only "in" drives a new conversion. Other properties, such as onNullInValue, go to the
    // superclass handler.
    if(p.equals(in)) execute();
    else super.changed(p, cx);
  }
  
  /**
   * Perform the conversion.
   */
  @Override
  public void execute()
  {
    // Any null-input handling selected by onNullInValue is applied inside calculate. The result is
    // then read as a BNumber and stored through getInt, so any value calculate returns must be a
    // BNumber.
    setOut(((BNumber)calculate(getIn())).getInt());
  }
  
  /**
   * Declares the output as an integer type for the superclass. This must stay consistent with the
   * int-valued "out" property.
   */
  @Override
  public Type getOutType()
  {
    return BInteger.TYPE;
  }

////////////////////////////////////////////////////////////////
// BValue
////////////////////////////////////////////////////////////////

  public String toString(Context context)
  {
    // Formats the output through BInteger so the context's facets, such as radix, apply to the
    // displayed text.
    return BInteger.make(getOut()).toString(context);
  }

////////////////////////////////////////////////////////////////
// AX Component Callbacks
////////////////////////////////////////////////////////////////

  @Override
  public BFacets getSlotFacets(Slot slot)
  {
    // Only "out" takes the user-editable facets, so units and radix shown on the output follow the
    // "facets" property.
    if (slot == out)
    {
      return getFacets();
    }
    return super.getSlotFacets(slot);
  }
  
  /**
   * Gives the superclass the same facets that getSlotFacets applies to "out", so both views stay
   * in step.
   */
  @Override
  public BFacets getOutFacets()
  {
    return getFacets();
  }

//////////////////////////////////////////////////////////////
// Icon
//////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("control/control.png");
  
  @Override
  public BIcon getIcon() { return icon; }

}
