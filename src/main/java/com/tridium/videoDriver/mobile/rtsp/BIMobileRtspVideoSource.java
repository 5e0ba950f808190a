package com.tridium.videoDriver.mobile.rtsp;

import com.tridium.videoDriver.mobile.BIMobileVideoSource;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Video source that is reached over RTSP, exposing the parameters needed to open its stream.
 */
public interface BIMobileRtspVideoSource extends BIMobileVideoSource
{
  Type TYPE = Sys.loadType(BIMobileRtspVideoSource.class);
  
  /**
   * Gets the connection parameters for
   * this RTSP video source.
   */
  public IMobileRtspConnectionParams getRtspConnectionParams();
  
}
