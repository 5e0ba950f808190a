/*
 * Abstract base for discovery requests. It keeps the discovery parameters as a component property,
 * next to the timeout, retry count and device id it inherits from BDdfRequest. It also holds a
 * plain reference to the discoverer that the request belongs to. Subclasses still have to supply
 * toByteArray and processReceive.
 */
package com.tridium.ddf.comm.req;

import com.tridium.ddf.discover.IDdfDiscoverer;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDdfDiscoveryRequest
    extends BDdfRequest
    implements BIDdfDiscoverRequest
{
    /**
     * The cast holds because the property's default is a BDdfIdParams and the setter only accepts
     * BDdfIdParams.
     */
    public BDdfIdParams getDiscoverParameters(){ return (BDdfIdParams)get(discoverParameters); }

    /**
     * Set the value of the 'discoverParameters' property.
     */
    public void setDiscoverParameters(BDdfIdParams v){ set(discoverParameters, v, null); }
    
    /**
     * Slot for the 'discoverParameters' property.
     * @see #getDiscoverParameters
     * @see #setDiscoverParameters
     */
    public static final Property discoverParameters = newProperty(0, new BDdfIdParams(), null);
        
    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////

    public Type getType(){ return TYPE; }
    public static final Type TYPE = Sys.loadType(BDdfDiscoveryRequest.class);

    ////////////////////////////////////////////////////////////////////
    // BIDdfDiscoverRequest
    ////////////////////////////////////////////////////////////////////
     
    /**
     * @see com.tridium.ddf.comm.req.BIDdfDiscoverRequest#getDiscoverer()
     */
    public IDdfDiscoverer getDiscoverer()
    {
      return discoverer;
    }

    /**
     * @see com.tridium.ddf.comm.req.BIDdfDiscoverRequest#setDiscoverer(com.tridium.ddf.discover.IDdfDiscoverer)
     */
    public void setDiscoverer(IDdfDiscoverer discoverer)
    {
      this.discoverer = discoverer;
    }
    
    /**
     * This is an ordinary package-private field, not a property slot, so it stays null until
     * setDiscoverer is called.
     */
    IDdfDiscoverer discoverer = null;
 
}
