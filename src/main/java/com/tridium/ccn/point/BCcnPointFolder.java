package com.tridium.ccn.point;

import com.tridium.ccn.BCcnDevice;
import com.tridium.ccn.BCcnNetwork;

import javax.baja.driver.point.BPointFolder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCcnPointFolder.
 */
public class BCcnPointFolder extends BPointFolder
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  /** Get the {@code Type}. */
  @Override
	public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnPointFolder.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  ////////////////////////////////////////////////////////////////////////////
  // Objects-related Accessors
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Returns the CcnNetwork object.
   */
  public final BCcnNetwork getCcnNetwork()
  {
    // The cast assumes this folder sits under a CCN network.
    return (BCcnNetwork)getNetwork();
  }

  /**
   * Returns the CcnDevice object.
   */
  public final BCcnDevice getCcnDevice()
  {
    // The cast assumes this folder sits under a CCN device.
    return (BCcnDevice)getDevice();
  }
}
