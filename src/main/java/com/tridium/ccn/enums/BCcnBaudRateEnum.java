/*
 * A fixed Baja enum of three serial baud rates. Each ordinal is the rate itself, not a position,
 * so the ordinals are 9600, 19200 and 38400. make(int) therefore expects a rate such as 19200,
 * while make(String) expects a tag such as "baud38400".
 */
package com.tridium.ccn.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** 
 * BCcnBaudRateEnum defines an enumeration of CCN baud rates. 
 */public final class BCcnBaudRateEnum extends BFrozenEnum
  {
    /*-
    class BCcnBaudRateEnum
    {
      range
      {
        baud9600   [9600]
        baud19200  [19200]
        baud38400  [38400]
      }
    }
    -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /**
   * Registers the class with the Baja type system.
   */
  public static final Type TYPE = Sys.loadType(BCcnBaudRateEnum.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    ////////////////////////////////////////////////////////////////
    // BCcnBaudRateEnum
    ////////////////////////////////////////////////////////////////

    public static final int BAUD_9600              = 9600;
    public static final int BAUD_19200             = 19200;
    public static final int BAUD_38400             = 38400;

    ////////////////////////////////////////////////////////////////
    // BCcnBaudRateEnum Instances
    ////////////////////////////////////////////////////////////////
  
    public static final BCcnBaudRateEnum Baud9600           = new BCcnBaudRateEnum(BAUD_9600);
    /**
     * Each instance's ordinal is the rate it stands for, so ordinal() gives the baud value
     * directly.
     */
    public static final BCcnBaudRateEnum Baud19200          = new BCcnBaudRateEnum(BAUD_19200);
    public static final BCcnBaudRateEnum Baud38400          = new BCcnBaudRateEnum(BAUD_38400);
    
    public static BCcnBaudRateEnum make(int ordinal)
    {
      // For example, make(19200) returns Baud19200, but make(1) is not a lookup of the second
      // rate.
      return (BCcnBaudRateEnum)Baud9600.getRange().get(ordinal, false);

    }
    
    public static BCcnBaudRateEnum make(String tag)
    {
      // Takes the tag as declared, so "baud9600" gives Baud9600.
      return (BCcnBaudRateEnum)Baud9600.getRange().get(tag);

    }

    /**
     * Because the constructor is private, only the three rates above exist.
     */
    private BCcnBaudRateEnum(int ordinal) { super(ordinal); }
  }
