package com.tridium.videoDriver.videoStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream of video made by a video source: the bytes to read, and the playback params that
 * describe them (the params actually in effect, which may differ from the ones requested).
 */
public interface IVideoStream
{
  InputStream getInputStream();

  void closeVideoStream() throws IOException;

  BPlaybackParams getPlaybackParams();
}
