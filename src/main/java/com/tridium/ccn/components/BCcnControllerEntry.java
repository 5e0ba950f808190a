package com.tridium.ccn.components;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *
 *   A BCcnControllerEntry is a basic component that contains the properties of an individual CCN controller.
 *
 */
public class BCcnControllerEntry extends BComponent
{
////////////////////////////////////////////////////////////////
// devName
////////////////////////////////////////////////////////////////
    
    /**
     * Returns the devName property
     * @return String with the device's name
     */
    public String getDevName() {return getString(devName);}

    /**
     * Sets the devName property
     * @param String - value used to set the devName property
     */
    public void setDevName(String value) {setString(devName, value, null);}

    /**
     * Defines the devName property
     */
    public static final Property devName = newProperty(0, "CCN", null);


////////////////////////////////////////////////////////////////
// elemNo
////////////////////////////////////////////////////////////////
    
    /**
     * Returns the elemNo property
     * @return int with the elemNo's address for the component's property
     */
    public int getElemNo() {return getInt(elemNo);}

    /**
     * Sets the elemNo property
     * @param int - value used to set the elemNo (the elem number of an elem entry) address property
     */
    public void setElemNo(int value) {setInt(elemNo, value, null);}

    /**
     * Defines the elemNo property
     */
    public static final Property elemNo = newProperty(0, 0, null);


////////////////////////////////////////////////////////////////
// busNo
////////////////////////////////////////////////////////////////
    
    /**
     * Returns the busNo property
     * @return int with the busNo's address for the component's property
     */
    public int getBusNo() {return getInt(busNo);}

    /**
     * Sets the busNo property
     * @param int - value used to set the busNo (the elem entry's bus number) address property
     */
    public void setBusNo(int value) {setInt(busNo, value, null);}

    /**
     * Defines the busNo property
     */
    public static final Property busNo = newProperty(0, 0, null);

////////////////////////////////////////////////////////////////
// devType
////////////////////////////////////////////////////////////////
    
    /**
     * Returns the devType property
     * @return int with the devType for the component's property
     */
    public int getDevType() {return getInt(devType);}

    /**
     * Sets the devType property
     * @param int - value used to set the devType (the device's software type) property
     */
    public void setDevType(int value) {setInt(devType, value, null);}

    /**
     * Defines the devType property
     */
    public static final Property devType = newProperty(0, 0, null);

////////////////////////////////////////////////////////////////
// Base Object Interface
////////////////////////////////////////////////////////////////

   /**
    * Return the Type for this instance.
    * @return Type - BCcnControllerEntry.class
    */
   public Type getType()  {   return TYPE;  }
   /**
    * The Type is loaded once per class and shared by every instance through getType().
    */
   public static final Type TYPE = Sys.loadType(BCcnControllerEntry.class);
   
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
   
  /**
   * Public constructor
   */
   public BCcnControllerEntry() {
	   // The delegation overrides the slot default of "CCN" for devName with an empty name.
	   this("", 0, 0, 0);
   }
   
   /**
    * The argument order is name, bus, address, type, while _addr is stored in elemNo.
    */
   public BCcnControllerEntry(String _name, int _bus, int _addr, int _type){
     setDevName(_name);
     setBusNo(_bus);
     setElemNo(_addr);
     setDevType(_type);
   }
    
   /**
    * Copy constructor: all four properties are copied from entry, which must be non-null.
    */
   public BCcnControllerEntry(BCcnControllerEntry entry){
       setDevName(entry.getDevName());
       setBusNo(entry.getBusNo());
       setElemNo(entry.getElemNo());
       setDevType(entry.getDevType());
     }
}
