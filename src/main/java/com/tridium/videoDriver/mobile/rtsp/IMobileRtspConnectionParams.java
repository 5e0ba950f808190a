package com.tridium.videoDriver.mobile.rtsp;

/**
 * The RTSP connection parameters of a mobile video source (BIMobileRtspVideoSource), used during
 * its RTSP message sequence.
 */
public interface IMobileRtspConnectionParams
{
}
