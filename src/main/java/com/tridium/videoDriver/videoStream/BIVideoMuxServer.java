package com.tridium.videoDriver.videoStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * <p>Extends the {@link BIVideoSource} interface. Marker interface for video sources that are
 * served by a video mux server.</p>
 *
 * @see com.tridium.videoDriver.videoStream.BIVideoSource
 */

public interface BIVideoMuxServer
  extends BIVideoSource
{
  /**
   * Registers the Niagara type; like the multistream marker, this adds no methods to
   * BIVideoSource.
   */
  public static final Type TYPE = Sys.loadType(BIVideoMuxServer.class);
}
