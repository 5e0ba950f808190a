/*
 * Holds the identity of one PUP device as a struct value: unit number, manufacturer, controller
 * type, controller description, peer type and a version-8 support flag, each read and written
 * through its own property.
 */
package com.tridium.aapup.job;

import com.tridium.aapup.enums.BPupPeerTypeEnum;

import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPupDiscoveryDevice extends BStruct
{
    /**
     * A value of -1 marks an unset unit number and manufacturer, while controller type defaults to
     * 0 instead.
     */
    public static final Property unitNumber = newProperty(0, -1, null);
    public int getUnitNumber() { return getInt(unitNumber); }
    public void setUnitNumber(int v) { setInt(unitNumber, v, null); }

    public static final Property manufacturer = newProperty(0, -1, null);
    public int getManufacturer() { return getInt(manufacturer); }
    public void setManufacturer(int v) { setInt(manufacturer, v, null); }
    
    public static final Property controllerType = newProperty(0, 0, null);
    public int getControllerType() { return getInt(controllerType); }
    public void setControllerType(int v) { setInt(controllerType, v, null); }
    
    public static final Property controllerDescription = newProperty(0, "", null);
    public String getControllerDescription() { return getString(controllerDescription); }
    public void setControllerDescription(String v) { setString(controllerDescription, v, null); }

    public static final Property peerType = newProperty(0, BPupPeerTypeEnum.unknown, null);
    public BPupPeerTypeEnum getPeerType() { return (BPupPeerTypeEnum)get(peerType); }
    public void setPeerType(BPupPeerTypeEnum v) { set(peerType, v, null); }
    
    /**
     * A boolean whose facets supply the display text for each state; true means version 8 is
     * supported.
     */
    public static final Property version = newProperty(0, false,
        BFacets.makeBoolean("version 8 support", "version 8 not supported"));
    public boolean getVersion() { return getBoolean(version); }
    public void setVersion(boolean v) { setBoolean(version, v, null); }
    
    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BPupDiscoveryDevice.class);

    public BPupDiscoveryDevice() { }
    
    /**
     * Stores each argument through its setter, so the values become struct properties rather than
     * plain Java fields.
     */
    public BPupDiscoveryDevice(int unitNumber, int manuf, int type, String description,
                               BPupPeerTypeEnum peerType, boolean isVersion8)
    {
        setUnitNumber(unitNumber);
        setManufacturer(manuf);
        setControllerType(type);
        setControllerDescription(description);
        setPeerType(peerType);
        setVersion(isVersion8);
    }
}
