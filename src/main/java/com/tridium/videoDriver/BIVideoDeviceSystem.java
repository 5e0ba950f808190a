package com.tridium.videoDriver;

import com.tridium.videoDriver.camera.BIVideoCameraDeviceExt;
import com.tridium.videoDriver.display.BIVideoDisplayDeviceExt;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This interface indicates that an implementing Network or Device extension is part of a system that can get and stream video.
 * It allows standardized and reflective queries for the extensions that should be involved.
 *
 */
public interface BIVideoDeviceSystem
  extends BInterface
{
  //region Static Type Registration
  /**
   * Static Type for this class.
   */
  public static final Type TYPE = Sys.loadType(BIVideoDeviceSystem.class);
  //endregion

  /**
   * Get the video display device extension (NetworkInterface for Fox Systems) for this network/device system
   * @return the extension
   */
  BIVideoDisplayDeviceExt getDisplayExt();

  /**
   * Get the video camera device extension (NetworkInterface for Fox Systems)  for this network/device system
   * @return the extension
   */
  BIVideoCameraDeviceExt getCameraExt();

  /**
   * Get the type of the the logical device that is the video display device. The displayable child type.
   * For example, for the Fox system this is the BVideoMonitor
   *
   * @return the type
   */
  Type getVideoDisplayType();

  /**
   * Get the type of the the device that is the recording server. The displayable child type.
   * For example, for the Fox system this is the BVideoRecordingServer
   *
   * @return the type
   */
  Type getVideoRecordingServerType();

  /**
   * Get the type of the the logical device that is the video camera. The displayable child type.
   * For example, for the Fox system this is the BNetworkVideoSource
   *
   * @return the type
   */
  Type getVideoCameraType();
}
