package com.tridium.naxisVideo.datatypes;

import javax.baja.nre.util.Array;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base for read parameter structs. It renders visible properties as text and defines when two
 * parameter sets count as the same read or may be grouped.
 */
public abstract class BReadParams
	extends BStruct
{
	//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BReadParams.class);
  
  //endregion Type
  
  //region toString

  @Override
  @SuppressWarnings("unchecked")
  public String toString(Context context)
  {
    // Only frozen properties are listed, so dynamic slots added at run time never appear in the
    // text.
    Property[] frozenProps = getFrozenPropertiesArray();

    StringBuffer buf = new StringBuffer();
    
    // hidden properties are left out of the text

    Array<Property> visibleProps = new Array<>(Property.class);
    for(int i = 0; i < frozenProps.length; i++)
      if (!Flags.isHidden(this, frozenProps[i]))
        visibleProps.add(frozenProps[i]);
    // trim() returns an array sized exactly to the visible count, so the loop below sees no empty
    // slots.
    Property[] visiblePropsArray = (Property[]) visibleProps.trim();

    for (int i = 0; i < visiblePropsArray.length; i++)
    {
      buf.append(getDisplayName(visiblePropsArray[i], context)).append(' ');
      buf.append(get(visiblePropsArray[i]).toString(context));

      if (i + 1 < visiblePropsArray.length)
        buf.append(',');
    }

    return buf.toString();
  }
  
  //endregion toString

  /**
   * Returns true if these read params are equivalent to the existing read params.
   * The default implementation returns the result of equivalent().
   * Override as needed by subclasses
   *
   * @param existing the existing read parameters
   * @param c the context
   * @return true if equivalent.
   */
  public boolean isExisting(BReadParams existing, Context c)
  {
    return equivalent(existing);
  }

  /**
   * Default implementation groups proxy read params by the equivalent method.
   *
   * @param proxyReadParams
   * @return true if the proxyReadParams and this object can be grouped.
   */
  public boolean groupWith(BReadParams proxyReadParams)
  {
    // Equivalence is checked from the other object's side. A subclass that overrides equivalent()
    // asymmetrically can give different grouping results depending on which side is the receiver.
    BReadParams otherReadParams = proxyReadParams;   
    return otherReadParams.equivalent(this);
  }
}
