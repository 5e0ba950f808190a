package com.tridium.ccn.components;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The BCcnBridgesEntry class is a basic component that defines a Bridges Entry on the CCN Network
 *
 */
public class BCcnBridgesEntry extends BComponent
{
////////////////////////////////////////////////////////////////
// bridgeBus
////////////////////////////////////////////////////////////////
    
    /**
     * Returns the bridgeBus property
     * @return int with the bridgeBus' address for the component's property
     */
    public int getBridgeBus() {return getInt(bridgeBus);}

    /**
     * Sets the bridgeBus property
     * @param int - value used to set the bridgeBus (the bridge bus of a bridges entry) address property
     */
    public void setBridgeBus(int value) {setInt(bridgeBus, value, null);}

    /**
     * Defines the bridgeBus property
     */
    public static final Property bridgeBus = newProperty(1, 0, null);



////////////////////////////////////////////////////////////////
// Base Object Interface
////////////////////////////////////////////////////////////////

   /**
    * Return the Type for this instance.
    * @return Type - BCcnBridgesEntry.class
    */
   public Type getType()  {   return TYPE;  }
   /**
    * The Type is loaded once per class and shared by every instance through getType().
    */
   public static final Type TYPE = Sys.loadType(BCcnBridgesEntry.class);
   
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

   /**
    * Public constructor
    */
    public BCcnBridgesEntry() {}
    
    /**
     * Builds an entry whose bridgeBus property is set to addr.
     */
    public BCcnBridgesEntry(int addr) {
       setBridgeBus(addr);
    }
    

    /**
     * Copy constructor: only bridgeBus is copied, and entry must be non-null.
     */
    public BCcnBridgesEntry(BCcnBridgesEntry entry) {
       setBridgeBus(entry.getBridgeBus());
     }
}
