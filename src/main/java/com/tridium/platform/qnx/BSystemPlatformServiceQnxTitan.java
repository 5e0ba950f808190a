package com.tridium.platform.qnx;

import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSystemPlatformServiceQnxTitan is the subclass for platform services
 * for the Titan.
 *
 * NOTE: This class should NOT ever have custom methods on it as it is only used
 * to map a slot overide.
 */
public class BSystemPlatformServiceQnxTitan extends BSystemPlatformServiceQnx
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "minFreeHeap"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>minFreeHeap</code> property.
   * @see #getMinFreeHeap
   * @see #setMinFreeHeap
   */
  public static final Property minFreeHeap = newProperty(Flags.READONLY, 16,null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  
  /**
   * This is the fully qualified Type name.
   */
  public static final Type TYPE = Sys.loadType(BSystemPlatformServiceQnxTitan.class);
  
  
/*- ------------ END BAJA AUTO GENERATED CODE -------------- -*/
}
