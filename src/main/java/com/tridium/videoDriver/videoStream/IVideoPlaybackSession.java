package com.tridium.videoDriver.videoStream;

/**
 * A video session that is also a destination for video streams.
 */
public interface IVideoPlaybackSession extends IVideoSession, IVideoDestination
{

}
