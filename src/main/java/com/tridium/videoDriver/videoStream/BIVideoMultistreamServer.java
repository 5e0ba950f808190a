package com.tridium.videoDriver.videoStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * <p>Extends the {@link BIVideoSource} interface. Video servers that modulate more than one video
 * stream from the same video source implement BIVideoMultistreamServer to indicate that a single
 * source device may support multiple video streams with different playback parameters at the same
 * time.</p>
 *
 * @see com.tridium.videoDriver.videoStream.BIVideoSource
 */

public interface BIVideoMultistreamServer
  extends BIVideoSource
{
  /**
   * Registers the Niagara type for this marker interface; it declares no methods beyond those of
   * BIVideoSource, so implementing it only signals multistream capability.
   */
  public static final Type TYPE = Sys.loadType(BIVideoMultistreamServer.class);
}
