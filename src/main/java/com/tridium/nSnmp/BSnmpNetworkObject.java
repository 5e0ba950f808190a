package com.tridium.nSnmp;

import com.tridium.nSnmp.point.BSnmpPointDeviceExt;
import com.tridium.ndriver.BNDevice;

import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

/**
 * NiagaraObject Snmp Device
 *
 */
@Deprecated
public class BSnmpNetworkObject 
	extends BNDevice
{
	
  /**
   * Slot for the {@code points} property.
   * @see #getPoints
   * @see #setPoints
   */
  public static final Property points = newProperty(0, new BSnmpPointDeviceExt(), null);

  /**
   * Get the {@code points} property.
   * @see #points
   */
  public BPointDeviceExt getPoints() { return (BPointDeviceExt)get(points); }
  
  /**
   * Set the {@code points} property.
   * @see #points
   */
  public void setPoints(BPointDeviceExt v) { set(points, v, null); }

/**
 * @return BSnmpNetworkObject.TYPE
 */
	@Override 
public Type getType() { return TYPE; }
  	
  /**
   * Get the type
   */
  public static final Type TYPE = Sys.loadType(BSnmpNetworkObject.class);
  
/**
 * @return BSnmpNetwork.TYPE
 */
  public Type getNetworkType()
  {
    return BSnmpNetwork.TYPE;
  }
  
	public boolean isParentLegal(BComponent parent)
  {
    // A device is legal directly under the network or inside an SNMP device folder.
    return (parent instanceof BSnmpNetwork) || ((Object)parent instanceof BSnmpDeviceFolder);
  }

  
/**
 *  Ping synchronously; no future is returned.
 */
	protected IFuture postPing()
  {
		// The ping runs on the caller's thread, and null is returned in place of a future.
		doPing();		
		return null;
  }

	public void doPing()
  {
  	// Disabled or faulted devices are never marked ping-ok.
  	if(isDisabled() || isFault())
  		return;

		pingOk();

  }
	
}
