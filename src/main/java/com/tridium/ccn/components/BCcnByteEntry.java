/*
 * Holds one indexed integer as a Baja component: an index and a value, both defaulting to 0, each
 * read with getInt and written with setInt.
 */
package com.tridium.ccn.components;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The BCcnByteEntry class is a basic component that defines a Byte Entry for the BCcnByteList component
 *
 */
public class BCcnByteEntry extends BComponent
{
////////////////////////////////////////////////////////////////
// index
////////////////////////////////////////////////////////////////
    
    public int getIndex() {return getInt(index);}

    public void setIndex(int value) {setInt(index, value, null);}

    /**
     * A plain int slot with no range check; setIndex stores any int as given.
     */
    public static final Property index = newProperty(0, 0, null);

////////////////////////////////////////////////////////////////
// value
////////////////////////////////////////////////////////////////

    public int getValue() {return getInt(value);}

    public void setValue(int v) {setInt(value, v, null);}

    /**
     * Typed as int with no bounds, so setValue stores any int unchanged, including ones outside a
     * byte's range.
     */
    public static final Property value = newProperty(0, 0, null);


////////////////////////////////////////////////////////////////
// Base Object Interface
////////////////////////////////////////////////////////////////

   public Type getType()  {   return TYPE;  }
   public static final Type TYPE = Sys.loadType(BCcnByteEntry.class);

}
