/*
 * Discovery preferences for Axis cameras. They hold a do-not-ask-again flag that defaults to false
 * and a discovery timeout that defaults to ten seconds. getDiscoveryLeafType returns
 * BAxisCameraDiscoveryLeaf as the leaf type.
 */
package com.tridium.naxisVideo.discover;

import com.tridium.ndriver.discover.BNDiscoveryPreferences;

import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAxisCameraDiscoveryPreferences extends BNDiscoveryPreferences
{

    //region Properties
  public boolean getDoNotAskAgain() { return getBoolean(doNotAskAgain); }
  public void setDoNotAskAgain(boolean v) { setBoolean(doNotAskAgain, v, null); }

  /**
   * Slot:doNotAskAgain
   */
  public static final Property doNotAskAgain = newProperty(0, false, null);

  /**
   * Reads the value with get and a cast because BRelTime is an object value, unlike primitive
   * slots such as the boolean above.
   */
  public BRelTime getTimeout() { return (BRelTime)get(timeout); }
  public void setTimeout(BRelTime v) { set(timeout, v, null); }

  /**
   * Slot:timeout
   * discover's time out
   */
  public static final Property timeout = newProperty(0, BRelTime.makeSeconds(10), null);

    //endregion Properties

    //region Type
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAxisCameraDiscoveryPreferences.class);
  
  @Override
  public Type getDiscoveryLeafType()
  {
    return BAxisCameraDiscoveryLeaf.TYPE;
  }

    //endregion Type

}
