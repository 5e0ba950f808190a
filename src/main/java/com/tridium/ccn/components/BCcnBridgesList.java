package com.tridium.ccn.components;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A basic component that contains a list of BCcnBridgesEntry objects.
 *
 */
public class BCcnBridgesList extends BComponent
{
////////////////////////////////////////////////////////////////
// Base Object Interface
////////////////////////////////////////////////////////////////

   /**
    * Return the Type for this instance.
    * @return Type - BCcnBridgesList.class
    */
   public Type getType()  {   return TYPE;  }
   public static final Type TYPE = Sys.loadType(BCcnBridgesList.class);
   

   public BCcnBridgesEntry[] getBridgesList()
   {
      BCcnBridgesEntry[] bridgeList = null;
      // The list is read from the child BCcnBridgesEntry components at call time, so it reflects
      // whatever children are present and is empty when there are none.
      bridgeList = (BCcnBridgesEntry[])this.getChildren(BCcnBridgesEntry.class);
      return bridgeList;
   }

}
