/*
 * Represents one camera found by discovery and maps it onto a BAxisVideoCamera in the station. A
 * leaf holds the camera name, MAC address, address and port. isExisting matches a camera by
 * comparing the URL address in its device id with this leaf's address. updateTarget copies the
 * address, port and a name-plus-MAC description into that device id and builds the camera host
 * name.
 */
package com.tridium.naxisVideo.discover;

import com.tridium.naxisVideo.BAxisVideoCamera;
import com.tridium.naxisVideo.identify.BAxisVideoCameraDeviceId;
import com.tridium.ndriver.discover.BNDiscoveryLeaf;
import com.tridium.ndriver.util.SfUtil;

import javax.baja.naming.SlotPath;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAxisCameraDiscoveryLeaf extends BNDiscoveryLeaf
{

  public BAxisCameraDiscoveryLeaf() {}

  /**
   * Sets all four properties at once; the no-argument constructor leaves the defaults in place.
   */
  public BAxisCameraDiscoveryLeaf(String name, String macAddress, String ipAddress, int port)
  {
    setCameraName(name);
    setMacAddress(macAddress);
    setAddress(ipAddress);
    setPort(port);
  }

  
  ////////////////////////////////////////////////////////////////
  // TypeInfo
  ////////////////////////////////////////////////////////////////  
  
  public TypeInfo[] getValidDatabaseTypes() { return VALID_DB_TYPES; }

  /**
   * Escapes the camera name with SlotPath.escape so that it can serve as a slot name even when it
   * contains spaces or other reserved characters.
   */
  @Override
  public String getDiscoveryName() { return SlotPath.escape(getCameraName()); }

  @Override
  public BIcon getDiscoveryIcon() { return DISCOVERY_CAMERA_ICON; }

  public boolean isExisting(BComponent target)
  {
    // Anything other than a BAxisVideoCamera never counts as existing.
    if (!(target instanceof BAxisVideoCamera))
    {
      return false;
    }

    BAxisVideoCamera cam = (BAxisVideoCamera)target;

    String ipAddress = ((BAxisVideoCameraDeviceId)cam.getVideoDeviceId()).getUrlAddress();

    // Only the address is compared, so the port and MAC address play no part in the match.
    return (ipAddress.equals(this.getAddress()));
  }

  @Override
  public void updateTarget(BComponent target)
  {
    // Expects a BAxisVideoCamera whose device id is a BAxisVideoCameraDeviceId, the same casts
    // isExisting makes.
    BAxisVideoCamera cam = (BAxisVideoCamera)target;
    BAxisVideoCameraDeviceId deviceId = (BAxisVideoCameraDeviceId) cam.getVideoDeviceId();

    deviceId.setUrlAddress(this.getAddress());
    deviceId.setWebPort(this.getPort());
    // There is no space before the parenthesis: the name Lobby with the MAC value M gives
    // "Lobby(M)".
    deviceId.setDescription(this.getCameraName() + "(" + this.getMacAddress() + ")");

    // Appends the media path to the address, so the address cam1 gives the host name
    // "cam1/axis-media/media.amp".
    cam.setHostName(this.getAddress() + "/axis-media/media.amp");
  }

  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////  

  /**
   * Slot: cameraName.
   * Camera Name
   */
  public String getCameraName() { return getString(cameraName); }
  public void setCameraName(String v) { setString(cameraName, v, null); }

  /**
   * Slot: macAddress.
   * Camera mac address
   */
  public String getMacAddress() { return getString(macAddress); }
  public void setMacAddress(String v) { setString(macAddress, v, null); }

  /**
   * Slot: address.
   * Camera device address
   */
  public String getAddress() { return getString(address); }
  public void setAddress(String v) { setString(address, v, null); }

  /**
   * Slot: port.
   * Camera Port
   */
  public int getPort() { return getInt(port); }
  public void setPort(int v) { setInt(port, v, null); }

  public static final Property cameraName = newProperty(0, "AxisCamera",SfUtil.incl());

  public static final Property macAddress   = newProperty(0, "", SfUtil.incl());
  /**
   * The address defaults to "#.#.#.#" and the port to 443 until the constructor or the setters
   * replace them.
   */
  public static final Property address      = newProperty(0, "#.#.#.#",  SfUtil.incl());
  public static final Property port         = newProperty(0, 443,          SfUtil.incl());

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BAxisCameraDiscoveryLeaf.class);

  
  public static final BIcon DISCOVERY_CAMERA_ICON = BIcon.make("module://videoDriver/icons/camera.png");
  public static final TypeInfo[] VALID_DB_TYPES = new TypeInfo[]{BAxisVideoCamera.TYPE.getTypeInfo()};

}
