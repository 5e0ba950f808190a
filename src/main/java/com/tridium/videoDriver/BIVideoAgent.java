package com.tridium.videoDriver;

import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;

import javax.baja.agent.BIAgent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This is implemented by driver-specific agents. It is used by
 * BIVideoPlayer implementations to create the decoder.
 */
public interface BIVideoAgent extends BIAgent {

  /**
   * Registers this interface with the Baja type system, so agents on components implementing it
   * can be found by type; the class must be listed in the module manifest for loading to work.
   */
  public static final Type TYPE = Sys.loadType(BIVideoAgent.class);

  /**
   * Make a new video decoder for the source and playback params given
   *
   * @param videoSource    the source to play
   * @param playbackParams the playback params to use
   * @return an IVideoDecoder instance that you can add as a listener to
   */
  IVideoDecoder makeVideoDecoder(BIVideoSource videoSource, BPlaybackParams playbackParams);
}
