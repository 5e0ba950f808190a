package com.tridium.videoDriver.videoStream;

/**
 * One viewer's video session: what a video source is given when it sets up the playback params
 * of a stream (BIVideoSource.initPlaybackParams) and what a decoder plays for.
 */
public interface IVideoSession
{
}
