/*
 * Struct holding point discovery settings: cm and ct values that getKey packs into one int, a
 * channel number range, and an ord to the channel list resource.
 */
package com.tridium.aapup.datatypes;

import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This struct represents the parameters that define the channel range and the
 * type of channel to be discovered on a controller network.
 * 
 */
public class BPupPointDiscoveryConfig
  extends BStruct
{
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final Property cm = newProperty(5, 255, null);
  public int getCm() { return getInt(cm); }
  public void setCm(int v) { setInt(cm, v, null); }

  public static final Property ct = newProperty(5, 0, null);
  public int getCt() { return getInt(ct); }
  public void setCt(int v) { setInt(ct, v, null); }

  public static final Property channelList = newProperty(0, BOrd.make("module://aapup/com/tridium/aapup/deviceTypes.xml"), null);
  public BOrd getChannelList() { return (BOrd)get(channelList); }
  public void setChannelList(BOrd v) { set(channelList, v, null); }

  /**
   * Facets give both channel bounds a 0 to 65535 range; nothing here checks that min is not above
   * max.
   */
  public static final Property maxChannel = newProperty(0, 65535, BFacets.makeInt(null, 0, 65535, 16));
  public int getMaxChannel() { return getInt(maxChannel); }
  public void setMaxChannel(int v) { setInt(maxChannel, v, null); }

  public static final Property minChannel = newProperty(0, 0, BFacets.makeInt(null, 0, 65535, 16));
  public int getMinChannel() { return getInt(minChannel); }
  public void setMinChannel(int v) { setInt(minChannel, v, null); }
    
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
    
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPupPointDiscoveryConfig.class);

////////////////////////////////////////////////////////////////
// BPupPointDiscoveryConfig
/////////////////////////////////////////////////////////////////
  
  /**
   * 
   * @return key with cm in the upper 16 bits and ct in the lower bits.
   */
  public int getKey()
  {
    // Example: the defaults cm 255 and ct 0 give 0x00FF0000 = 16711680. ct is expected to fit in
    // 16 bits, since a larger or negative ct sets bits in the cm half, and a cm of 32768 or more
    // makes the key negative.
    return ((getCm() << 16) | getCt()); 
  }
}
