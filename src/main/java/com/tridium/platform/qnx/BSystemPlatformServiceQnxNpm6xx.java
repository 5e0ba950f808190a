package com.tridium.platform.qnx;

import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSystemPlatformServiceQnxNpm6xx is the subclass for platform services for the
 * legacy Jace-5 product with an NPM6 HostModel.
 *
 * NOTE: This class should NOT ever have custom methods on it as it is only used
 * to map a slot overide.
 */
public class BSystemPlatformServiceQnxNpm6xx extends BSystemPlatformServiceQnxLegacy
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
  public static final Property minFreeHeap = newProperty(Flags.READONLY, 8,null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  
  /**
   * This is the fully qualified Type name.
   */
  public static final Type TYPE = Sys.loadType(BSystemPlatformServiceQnxNpm6xx.class);
  
  
/*- ------------ END BAJA AUTO GENERATED CODE -------------- -*/
}
