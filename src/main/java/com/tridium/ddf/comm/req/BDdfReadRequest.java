/*
 * Abstract base for read requests. It stores a copy of the read parameters as a property and keeps
 * an array of readables to report back to. The proxy-extension constructors chain through this()
 * with the proxy's device id and read parameters, then register the proxy as the only readable.
 * The id/params constructors leave the readable source null. Each auto-read flag returns true, and
 * isGroupable depends on whether the read parameters carry any properties.
 */
package com.tridium.ddf.comm.req;

import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddf.identify.BIDdfReadParams;
import com.tridium.ddf.point.BDdfProxyExt;

import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfReadRequest
 *
 */
public abstract class BDdfReadRequest 
  extends BDdfRequest
  implements BIDdfReadRequest
{
  public BDdfReadRequest()
  {
  }

  public BDdfReadRequest(BRelTime responseTimeout, int maxRetryCount,
      BDdfIdParams deviceId, BIDdfReadParams readParams)
  {
    super(responseTimeout, maxRetryCount, deviceId);
    // Same double cast as the other request bases: readParams must be a BDdfIdParams at runtime,
    // and the copy keeps the request separate from the caller's object.
    setReadParameters((BDdfIdParams)((BDdfIdParams)readParams).newCopy());
  }
  
  public BDdfReadRequest(BRelTime responseTimeout, int maxRetryCount,
      BDdfProxyExt ddfProxyExt)
  {
    this(responseTimeout, maxRetryCount, ddfProxyExt.getDdfDevice().getDeviceId(),
      (BIDdfReadParams)ddfProxyExt.getReadParameters());
    // This runs after this(...) because a constructor call must come first. The readable source is
    // therefore set only after the parameters are copied.
    setReadableSource(new IDdfReadable[] { ddfProxyExt } );
  }
  
  public BDdfReadRequest(BDdfIdParams deviceId, BIDdfReadParams readParams)
  {
    super(deviceId);
    setReadParameters((BDdfIdParams)((BDdfIdParams)readParams).newCopy());
  }
  
  public BDdfReadRequest(BDdfProxyExt ddfProxyExt)
  {
    this(ddfProxyExt.getDdfDevice().getDeviceId(),
        (BIDdfReadParams)ddfProxyExt.getReadParameters());
    setReadableSource(new IDdfReadable[] { ddfProxyExt } );
  }

  public boolean getAutoReadOk()
  {
    return true;
  }
  public boolean getAutoReadOkLate()
  {
    return true;
  }
  public boolean getAutoReadFailOnTimeout()
  {
    return true;
  }
  public boolean getAutoReadFailOnError()
  {
    return true;
  }
  
  public void setReadableSource(IDdfReadable[] readableSource)
  {
    this.readableSource = readableSource;
  }
  public IDdfReadable[] getReadableSource()
  {
    // Returns null unless a proxy constructor or setReadableSource supplied an array.
    return readableSource;
  }
  
  /**
   * Returns true only when the read parameters expose at least one property; a parameter object
   * with no properties gives a length of 0 and returns false.
   */
  public boolean isGroupable()
  {
    return (getReadParameters().getPropertiesArray().length > 0);
  }
  ////////////////////////////////////////////////////////////////
  // BDdfReadRequest
  ////////////////////////////////////////////////////////////////
 
  public BDdfIdParams getReadParameters() { return (BDdfIdParams)get(readParameters); }

  /**
   * Set the value of the 'readParameters' property.
   */
  public void setReadParameters(BDdfIdParams v) { set(readParameters, v, null); }
  
  /**
   * Slot for the 'readParameters' property.
   * @see #getReadParameters
   * @see #setReadParameters
   */
  public static final Property readParameters = newProperty(0, new BDdfIdParams(), null);
  
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfReadRequest.class);
  
  ////////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////////
  private IDdfReadable[] readableSource = null;
}
