package com.tridium.videoDriver.mobile.http;

/**
 * The HTTP connection parameters of a mobile video source (BIMobileHttpVideoSource), used during
 * its HTTP message sequence.
 */
public interface IMobileHttpConnectionParams
{
}
