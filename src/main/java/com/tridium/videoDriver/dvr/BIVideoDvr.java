package com.tridium.videoDriver.dvr;

import com.tridium.videoDriver.BIVideoDeviceSystem;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A device system that records video. supportsMultistream tells callers whether recorded media can
 * be streamed back for playback.
 */
public interface BIVideoDvr
    extends BIVideoDeviceSystem
{

  /**
   * Dvr description
   */
  public String getDvrDescription();

  /**
   * Does the dvr support Video Playback, Streaming of video from
   * recorded media.
   */
  public boolean supportsMultistream();

  /** Type for this interface.  Note that it's an interface, not a class! */
  public static final Type TYPE = Sys.loadType(BIVideoDvr.class);

}
