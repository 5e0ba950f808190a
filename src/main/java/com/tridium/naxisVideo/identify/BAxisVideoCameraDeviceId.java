package com.tridium.naxisVideo.identify;

import com.tridium.ndriver.util.SfUtil;
import com.tridium.nvideo.datatypes.BVideoDeviceId;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAxisVideoCameraDeviceId is used in the Device Manager to
 * add devices.
 */
public class BAxisVideoCameraDeviceId
extends BVideoDeviceId
{
  /**
   * Get the <code>urlAddress</code> property.
   * The property can hold the Ip Address or Url of the device.
   * @see #getUrlAddress
   * @see #setUrlAddress
   */
  public String getUrlAddress() { return getString(urlAddress); }
  
  /**
   * Set the <code>urlAddress</code> property.
   * The property can hold the Ip Address or Url of the device.
   * @see #getUrlAddress
   * @see #setUrlAddress
   */
  public void setUrlAddress(String v) { setString(urlAddress, v, null); }
  
  /**
   * The default is a placeholder pattern, not a usable address, so it must be edited before use.
   */
  public static final Property urlAddress = newProperty(0, "###.###.###.###", SfUtil.incl("ed"));

  public int getWebPort() { return getInt(webPort); }
  
  public void setWebPort(int v) { setInt(webPort, v, null); }
    
  /**
   * Defaults to 443.
   */
  public static final Property webPort = newProperty(0, 443, SfUtil.incl("ed.un"));

  @Override
  public Type getType()     { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BAxisVideoCameraDeviceId.class);
}
