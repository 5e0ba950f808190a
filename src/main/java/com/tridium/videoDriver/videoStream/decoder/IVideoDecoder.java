package com.tridium.videoDriver.videoStream.decoder;

import com.tridium.videoDriver.BIVideoPlayer;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.IVideoDestination;
import com.tridium.videoDriver.videoStream.IVideoSession;
import com.tridium.videoDriver.videoStream.WaitForStopDecoding;

import javax.baja.sys.BRelTime;

/**
 * Performs decoding for videos
 */
public interface IVideoDecoder
  extends IVideoDestination
{
  /**
   * Get Multistream Decoder
   * @return
   */
  IVideoMultistreamDecoder getMultistreamDecoder();
  /**
   * Set Multistream Decoder
   * @param multistreamDecoder
   */
  void setMultistreamDecoder(IVideoMultistreamDecoder multistreamDecoder);
  /**
   * Initialize Decoding.
   * @param videoSource
   * @param videoPlayer
   * @param frameRate
   * @param videoSession
   */
  void init(BIVideoSource videoSource, BIVideoPlayer videoPlayer,
           BRelTime frameRate, IVideoSession videoSession);
  /**
   * Get Video Player
   * @return
   */
  BIVideoPlayer getVideoPlayer();
  /**
   * Get Video Source
   * @return
   */
  BIVideoSource getVideoSource();
  /**
   * Get Video Session
   * @return
   */
  IVideoSession getVideoSession();
  /**
   * Stop Decoding
   * @param stopWait
   */
  void stopDecoding(WaitForStopDecoding stopWait);
  /**
   * Read Frame Data
   * @param vidFrame
   * @throws Exception
   */
  void readFrameData(VidFrame vidFrame)
    throws Exception;
  /**
   * Decode Frame
   * @param vidFrame
   * @throws Exception
   */
  void decodeFrame(VidFrame vidFrame)
    throws Exception;
  /**
   * Determine if decoding is finished
   * @return
   */
  boolean isFinished();
  /**
   * Keep Video Alive
   */
  void keepAlive();
}
