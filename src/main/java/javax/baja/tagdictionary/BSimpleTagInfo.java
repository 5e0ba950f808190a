package javax.baja.tagdictionary;

import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BMarker;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Implementation of TagInfo holding a default value, a marker by default.
 */
@NiagaraType
@NiagaraProperty(name = "defValue", type = "baja:Value", defaultValue = "BMarker.MARKER")
public class BSimpleTagInfo extends BTagInfo {

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
//  property defValue 
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code defValue} property.
 * @see #getDefValue
 * @see #setDefValue
 */
public static final Property defValue = newProperty(0, BMarker.MARKER,null);

/**
 * Get the {@code defValue} property.
 * @see #defValue
 */
public BValue getDefValue() {  return (BValue)get(defValue); }

/**
 * Set the {@code defValue} property.
 * @see #defValue
 */
public void setDefValue(BValue v)  { set(defValue,v,null); }

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

@Override
public Type getType()  { return TYPE; }

/**
 * Get the {@code Type} instance for this class.
 */
public static final Type TYPE = Sys.loadType(BSimpleTagInfo.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BSimpleTagInfo() {}
  
  /**
   * The argument must also be a BValue, or the cast throws ClassCastException before any property
   * is set.
   */
  public BSimpleTagInfo(BIDataValue defaultValue) { this.setDefValue((BValue)defaultValue); }
  
  /**
   * Same cast rule as the constructor: a BIDataValue that is not a BValue fails with
   * ClassCastException.
   */
  public void setDefaultValue(BIDataValue value) { this.setDefValue((BValue)value); }  
  
  @Override
  public BIDataValue getDefaultValue()
  {
    // defValue is typed as a plain BValue, so a value set through the property directly need not
    // be a data value.
    BValue def = getDefValue();
    
    // A BValue that is not a BIDataValue cannot be returned through this interface, so it is
    // treated as a broken state rather than converted.
    if (def instanceof BIDataValue)
    {
      return (BIDataValue)def;
    }
    else
    {
      throw new IllegalStateException("defValue is not a valid data value.");
    }
  }
  
  /**
   * This throws IllegalStateException whenever getDefaultValue does, so a bad defValue also breaks
   * display of this tag info.
   */
  @Override
  public String toString(Context cx)  { return getDefaultValue().getType().getTypeName(); }
  
}
