package com.tridium.videoDriver.camera;

import com.tridium.videoDriver.videoStream.BIVideoSource;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Implemented by anyone that has a single video source.  This will get
 * the video source
 */


public interface BIRemoteVideoSource
  extends BInterface
{
  /**
   * Returns the single video source this implementor exposes.
   */
  public BIVideoSource getVideoSource();
  
 public static final Type TYPE = Sys.loadType(BIRemoteVideoSource.class);
}
