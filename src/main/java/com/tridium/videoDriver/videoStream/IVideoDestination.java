package com.tridium.videoDriver.videoStream;

import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;

/**
 * Where a video source sends the stream it made for a request
 * (BIVideoSource.streamToDestination): the source hands over the stream once it exists, or
 * tells of a timeout when no stream comes.
 */
public interface IVideoDestination
{
  /** Called by the video source once the requested stream exists. */
  void receiveVideoStream(IVideoStream videoStream);

  /** Called by the video source when the stream timed out. */
  void videoStreamTimeout();

  /** The session the destination belongs to, or null. */
  IVideoSession getVideoSession();

  /** The decoder that reads the stream at this destination, or null when the bytes pass undecoded. */
  IVideoDecoder getVideoDecoder();
}
