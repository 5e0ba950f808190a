/*
 * Records one attribute learned from a PUP channel: its channel number, channel description,
 * attribute name, attribute type, value as text and point name prefix. Because it is a component
 * rather than a struct, it can hold child points, which the discovery job uses to nest a channel's
 * later attributes under its first one.
 */
package com.tridium.aapup.job;

import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPupDiscoveryPoint extends BComponent
{
    /**
     * Facets give the channel an integer range of 0 to 0xffff.
     */
    public static final Property channel = newProperty(0, -1, BFacets.makeInt(null, 0, 0xffff, 16));
    public int getChannel() { return getInt(channel); }
    public void setChannel(int v) { setInt(channel, v, null); }
    
    public static final Property channelDescription = newProperty(0, "generic channel", null);
    public String getChannelDescription() { return getString(channelDescription); }
    public void setChannelDescription(String v) { setString(channelDescription, v, null); }
    
    public static final Property attribute = newProperty(0, "", null);
    public String getAttribute() { return getString(attribute); }
    public void setAttribute(String v) { setString(attribute, v, null); }
    
    /**
     * Defaults to 0xfe, with facets giving a range of 0 to 0xff.
     */
    public static final Property attributeType = newProperty(0, 0xfe, BFacets.makeInt(null, 0, 0xff, 16));
    public int getAttributeType() { return getInt(attributeType); }
    public void setAttributeType(int v) { setInt(attributeType, v, null); }
    
    public static final Property attributeValue = newProperty(0, "", null);
    public String getAttributeValue() { return getString(attributeValue); }
    public void setAttributeValue(String v) { setString(attributeValue, v, null); }

    public static final Property prefix = newProperty(0, "", null);
    public String getPrefix() { return getString(prefix); }
    public void setPrefix(String v) { setString(prefix, v, null); }
    
    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BPupDiscoveryPoint.class);

    public BPupDiscoveryPoint() { }
    
    /**
     * The value is kept as the given string; the discovery job converts numeric replies to text
     * before passing them in.
     */
    public BPupDiscoveryPoint(int channel, String desc, String attribute,
                              int type, String value, String prefix)
    {
        setChannel(channel);
        setChannelDescription(desc);
        setAttribute(attribute);
        setAttributeType(type);
        setAttributeValue(value);
        setPrefix(prefix);
    }
}
