package com.tridium.nSnmp.comm;

import com.tridium.nSnmp.messages.SnmpMessageFactory;
import com.tridium.ndriver.comm.IMessageFactory;
import com.tridium.ndriver.datatypes.BIpAddress;
import com.tridium.ndriver.datatypes.BUdpCommConfig;

import javax.baja.firewall.BServerPort;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpUdpCommConfig is the UDP communication configuration for SNMP.
 */

public class BSnmpUdpCommConfig extends BUdpCommConfig
{
    /*-
    class BSnmpUdpCommConfig
    {
        properties
        {
            receivePort:BServerPort = new BServerPort()
        }
    }
    -*/

    /*
This is a generated file - DO NOT EDIT!

Use the build-generated launch scripts or
the 'baja make' command to refresh these.
*/

//-------------------------------------------------------------------------
// Property "receivePort"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code receivePort} property.
     * @see #getReceivePort
     * @see #setReceivePort
     */
    public static final Property receivePort = newProperty(0, new BServerPort(), null);

    /**
     * Get the {@code receivePort} property.
     * @see #receivePort
     */
    public BServerPort getReceivePort() { return (BServerPort)get(receivePort); }

    /**
     * Set the {@code receivePort} property.
     * @see #receivePort
     */
    public void setReceivePort(BServerPort v) { set(receivePort, v, null); }

//-------------------------------------------------------------------------
// Type
//-------------------------------------------------------------------------

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BSnmpUdpCommConfig.class);

    /* ----------------------------------------------------------------
     *  Constructors
     * ---------------------------------------------------------------- */
    public BSnmpUdpCommConfig()
    {
    }

    public BSnmpUdpCommConfig(BServerPort port)
    {
        // Flag the inherited address slot before applying the receive port.
        setFlags(BUdpCommConfig.address, 4);
        
        setReceivePort(port);
    }

    protected IMessageFactory makeMessageFactory()
    {
        return new SnmpMessageFactory();
    }

    public String toString(Context cx)
    {
        return "local:" + getReceivePort().toString(cx);
    }

    @Override
    public void ccChanged(Property p, Context ctx) 
    {
        if( p == receivePort )
        {
            setAddress(new BIpAddress("local", getReceivePort().getBindingPort()));
        }
            
    }

}
