/*
 * Discovery preferences for event points; they tell the framework to use this driver's discovery
 * leaf type and carry one flag, true by default.
 */
package com.tridium.naxisVideo.event;

import com.tridium.ndriver.discover.BNDiscoveryPreferences;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAxisVideoEventDiscoveryPreferences is used to provide discovery preferences to the parent
 * device. 
 *
 */
public class BAxisVideoEventDiscoveryPreferences
  extends BNDiscoveryPreferences
{

////////////////////////////////////////////////////////////////
// Property "doNotAskAgain"
////////////////////////////////////////////////////////////////

  /**
   * internal do not ask again
   */
  public static final Property doNotAskAgain = newProperty(0, true, null);

  /**
   * Reads the flag, true unless it has been set otherwise.
   */
  public boolean getDoNotAskAgain() { return getBoolean(doNotAskAgain); }
  
 
  /**
   * Stores the flag with a null context.
   */
  public void setDoNotAskAgain(boolean v) { setBoolean(doNotAskAgain, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAxisVideoEventDiscoveryPreferences.class);

  /**
   * Makes discovery for this driver build entries of the event discovery leaf type.
   */
  @Override
  public Type getDiscoveryLeafType()
  {
    return BAxisVideoEventDiscoveryLeaf.TYPE;
  }
}
