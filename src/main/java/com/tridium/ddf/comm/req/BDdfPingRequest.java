/*
 * Abstract base for ping requests. It stores the ping parameters as a property and keeps an array
 * of pingable objects. The device constructors take the device id from the device, copy its ping
 * parameters and register that device as the only pingable. The id/params constructors copy the
 * parameters but leave the pingable source null. The read-parameter accessors are aliases for the
 * ping parameters, and each auto-ping flag returns true.
 */
package com.tridium.ddf.comm.req;

import com.tridium.ddf.BDdfDevice;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddf.identify.BIDdfPingParams;

import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfPingRequest
 * 
 *
 */
public abstract class BDdfPingRequest
  extends BDdfRequest 
  implements BIDdfPingRequest
{
  
  public BDdfPingRequest ()
  {
  }
  public BDdfPingRequest (BDdfDevice ddfDevice)
  {
    super(ddfDevice.getDeviceId());
    // newCopy gives the request its own parameters, so later edits on either the device or the
    // request do not affect the other.
    setPingParameters((BDdfIdParams)ddfDevice.getPingParameters().newCopy());
    
    // Makes the device the only object in the pingable source for this request.
    setPingableSource(new IDdfPingable[] { ddfDevice } );
  }
  
  public BDdfPingRequest (BRelTime responseTimeout, int maxRetryCount, 
                          BDdfDevice ddfDevice)
  {
    super(responseTimeout, maxRetryCount, ddfDevice.getDeviceId());
    setPingParameters((BDdfIdParams)ddfDevice.getPingParameters().newCopy());
    
    setPingableSource(new IDdfPingable[] { ddfDevice } );
  }
  
  public BDdfPingRequest(BDdfIdParams deviceId, BIDdfPingParams pingParams)
  {
    super(deviceId);
    // The inner cast requires the BIDdfPingParams implementation to actually be a BDdfIdParams,
    // otherwise it throws ClassCastException. The outer cast turns the copy back into
    // BDdfIdParams.
    setPingParameters((BDdfIdParams)((BDdfIdParams)pingParams).newCopy());
  }
  
  public BDdfPingRequest(BRelTime responseTimeout, int maxRetryCount, 
               BDdfIdParams deviceId, BIDdfPingParams pingParams)
  {
    super(responseTimeout, maxRetryCount, deviceId);
    setPingParameters((BDdfIdParams)((BDdfIdParams)pingParams).newCopy());
  }
    /**
     * This reads the same pingParameters slot, so code that treats the request through
     * BIDdfPingRequest's read accessors sees the ping parameters.
     */
    public BDdfIdParams getReadParameters()
    {
      return getPingParameters();
    }

    /**
     * Writing here replaces the ping parameters.
     */
    public void setReadParameters(BDdfIdParams readParameters)
    {
      setPingParameters(readParameters);
    }
  
  ///////////////////////////////////////////////////////////////////
  // BDdfPingRequest
  ////////////////////////////////////////////////////////////////
 
  public BDdfIdParams getPingParameters(){ return (BDdfIdParams)get(pingParameters); }

  /**
   * Set the value of the 'pingParameters' property.
   */
  public void setPingParameters(BDdfIdParams v){ set(pingParameters, v, null); }
  
  /**
   * Slot for the 'pingParameters' property.
   * @see #getPingParameters
   * @see #setPingParameters
   */
  public static final Property pingParameters = newProperty(0, new BDdfIdParams(), null);
      
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public Type getType(){ return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfPingRequest.class);
  
  //////////////////////////////////////////////////////////
  // ping requests specific items
  //////////////////////////////////////////////////////////

  /**
   * The objects that want a ping when the operation is complete.
   * @return the objects
   */
  public IDdfPingable[] getPingableSource()
  {
    // Returns the stored array itself. It is null when the request was built from an id and params
    // and setPingableSource was never called.
    return pingableSource;
  }

  /**
   * The objects that want a ping when the operation is complete.
   * @param pingableSource The pingableSource to set.
   */
  public void setPingableSource(IDdfPingable[] pingableSource)
  {
    this.pingableSource = pingableSource;
  }
  
  /**
   * @see com.tridium.ddf.comm.req.BIDdfPingRequest#getAutoPingOk()
   */
  public boolean getAutoPingOk()
  {
    // The flag is fixed at true here; a subclass has to override it to change it.
    return true;
  }
  /**
   * @see com.tridium.ddf.comm.req.BIDdfPingRequest#getAutoPingOkLate()
   */
  public boolean getAutoPingOkLate()
  {
    return true;
  }

  /**
   * @see com.tridium.ddf.comm.req.BIDdfPingRequest#getAutoPingFailOnTimeout()
   */
  public boolean getAutoPingFailOnTimeout()
  {
    return true;
  }

  /**
   * @see com.tridium.ddf.comm.req.BIDdfPingRequest#getAutoPingFailOnError()
   */
  public boolean getAutoPingFailOnError()
  {
    return true;
  }
  
  private IDdfPingable[] pingableSource = null;
}
