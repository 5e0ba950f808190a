package com.tridium.videoDriver;

import com.tridium.videoDriver.enums.BFoxVideoStreamEnum;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;
import com.tridium.videoDriver.videoStream.decoder.VidFrame;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * Implemented by widgets that can play video.
 */
public interface BIVideoPlayer extends BInterface {

  /**
   * Type handle used to test whether a widget can play video; implementers should expose it
   * through their own getType.
   */
  public static final Type TYPE = Sys.loadType(BIVideoPlayer.class);

  /**
   * Set the message to display when not playing
   */
  void setMessage(String message);

  /**
   * Set the video decoder to use
   */
  void setVideoDecoder(IVideoDecoder videoDecoder);

  /**
   * Get the video decoder
   */
  IVideoDecoder getVideoDecoder();

  /**
   * Double-buffer a new frame for playback.
   * This will wait for a paint to flip the buffer then set the max frame rate time wait
   */
  void updateVideoFrame(VidFrame videoFrame);

  /**
   * Return just the playback params we need from the widget
   */
  BPlaybackParams getPlaybackParams();

  /**
   * Return the video stream enum
   */
  BFoxVideoStreamEnum getVideoStreamFox();

  /**
   * Reset the widget to the no video icon on disconnect
   */
  void resetImage();

  /**
   * return the Topic to reload the video in this
   */
  Topic getReloadVideoTopic();

  /**
   * Return true if the player is still running, false if it was stopped or exited
   */
  boolean isRunning();
}
