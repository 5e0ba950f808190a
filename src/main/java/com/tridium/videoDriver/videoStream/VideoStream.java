/*
 * Pairs an input stream with the playback params that describe it; closing the video stream closes
 * that input stream.
 */
package com.tridium.videoDriver.videoStream;

import java.io.IOException;
import java.io.InputStream;

public  class VideoStream
        implements IVideoStream
{
  protected InputStream videoInputStream;
  protected BPlaybackParams videoPlaybackParams;

  public VideoStream(BPlaybackParams videoPlaybackParams, InputStream in)
  {
    this.videoPlaybackParams = videoPlaybackParams;
    videoInputStream = in;
  }

  /**
   * Subclasses that use this constructor must set videoInputStream before getInputStream or
   * closeVideoStream is called.
   */
  protected VideoStream()
  {
    //empty constructor for subclasses that set the input stream themselves
  }

  @Override
  public InputStream getInputStream() { return videoInputStream; }

  @Override
  public void closeVideoStream() throws IOException { videoInputStream.close();   }

  @Override
  public BPlaybackParams getPlaybackParams(){ return videoPlaybackParams; }
}
