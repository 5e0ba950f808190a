package com.tridium.videoDriver.camera;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Implemented by anyone that has child video cameras.
 * This will get all the child cameras
 *
 */


public interface BIVideoCameraDeviceExt
  extends BInterface
{
  /**
   * Returns every child camera this device extension holds.
   */
  public BIVideoCamera[] getAllCameras();
  
 public static final Type TYPE = Sys.loadType(BIVideoCameraDeviceExt.class);
}
