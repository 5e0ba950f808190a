package com.tridium.platform.qnx;

import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSystemPlatformServiceQnxLegacy is the ancestor of the legacy subclasses for platform services.
 * It holds the jumper and battery properties, which not all platforms have.
 */
public abstract class BSystemPlatformServiceQnxLegacy extends BSystemPlatformServiceQnx
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "isJumperPresent"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>isJumperPresent</code> property.
   * NOTE: This property is only valid for the Jace-5.
   * @see #getIsJumperPresent
   * @see #setIsJumperPresent
   */
  public static final Property isJumperPresent = newProperty(Flags.READONLY|Flags.TRANSIENT, false,null);
  
  /**
   * Get the <code>isJumperPresent</code> property.
   * NOTE: This property is only valid for the Jace-5.
   * @see #isJumperPresent
   */
  public boolean getIsJumperPresent() { return getBoolean(isJumperPresent); }
  
  /**
   * Set the <code>isJumperPresent</code> property.
   * NOTE: This property is only valid for the Jace-5.
   * @see #isJumperPresent
   */
  public void setIsJumperPresent(boolean v) { setBoolean(isJumperPresent,v,null); }

////////////////////////////////////////////////////////////////
// Property "isBatteryPresent"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>isBatteryPresent</code> property.
   * NOTE: This field is only valid for the Jace-5. True if the battery is present.
   * @see #getIsBatteryPresent
   * @see #setIsBatteryPresent
   */
  public static final Property isBatteryPresent = newProperty(Flags.READONLY, true,null);
  
  /**
   * Get the <code>isBatteryPresent</code> property.
   * NOTE: This field is only valid for the Jace-5. True if the battery is present.
   * @see #isBatteryPresent
   */
  public boolean getIsBatteryPresent() { return getBoolean(isBatteryPresent); }
  
  /**
   * Set the <code>isBatteryPresent</code> property.
   * NOTE: This field is only valid for the Jace-5. True if the battery is present.
   * @see #isBatteryPresent
   */
  public void setIsBatteryPresent(boolean v) { setBoolean(isBatteryPresent,v,null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  
  /**
   * This is the fully qualified Type name.
   */
  public static final Type TYPE = Sys.loadType(BSystemPlatformServiceQnxLegacy.class);
  
  
/*- ------------ END BAJA AUTO GENERATED CODE -------------- -*/
}
