package com.tridium.ccn.components;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *
 * A list of Byte Entries
 *
 */
public class BCcnByteList extends BComponent
{
////////////////////////////////////////////////////////////////
// Base Object Interface
////////////////////////////////////////////////////////////////

   /**
    * Return the Type for this instance.
    * @return Type - BCcnByteList.class
    */
   public Type getType()  {   return TYPE;  }
   /**
    * This class declares no properties or methods of its own beyond its Type.
    */
   public static final Type TYPE = Sys.loadType(BCcnByteList.class);

}
