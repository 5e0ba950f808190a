package com.tridium.videoDriver.videoStream;

/**
 * Handed to IVideoDecoder.stopDecoding by whoever waits for a decoder to stop.
 */
public class WaitForStopDecoding
{
}
