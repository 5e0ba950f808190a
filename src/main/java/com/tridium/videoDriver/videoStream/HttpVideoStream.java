/*
 * Wraps an open HTTP URL connection as a video stream: the constructor records the response
 * headers in the playback params and reads from the connection's input stream, and closing the
 * stream closes the whole connection.
 */
package com.tridium.videoDriver.videoStream;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.net.UrlConnection;

/**
 * HttpVideoStream
 */
public class HttpVideoStream extends VideoStream
{
  public HttpVideoStream(BPlaybackParams playbackParams, UrlConnection urlVideoStreamConnection)
          throws IOException
  {
    // Arguments are evaluated left to right, so headers are recorded before getInputStream runs,
    // and an IOException from it leaves the constructor.
    super(HttpResponseHeaderUtil.encodeHttpResponseHeader(playbackParams, urlVideoStreamConnection),
          urlVideoStreamConnection.getInputStream());
    this.urlVideoStreamConnection = urlVideoStreamConnection;
  }

  @Override
  public void closeVideoStream()
          throws IOException
  {
    if (urlVideoStreamConnection != null && !urlVideoStreamConnection.isOpen() && log.isLoggable(Level.FINE))
      log.fine("Close: URL Connection Not Open");

    if (urlVideoStreamConnection != null)
    {
      if (log.isLoggable(Level.FINE))
        log.fine(
        "\n  Closing underlying url stream connection.\n  urlVideoStreamConnection.isOpen()="
                + urlVideoStreamConnection.isOpen());
      // Closes the whole connection rather than only the input stream, as the base class does.
      urlVideoStreamConnection.close();
    }
    else if (log.isLoggable(Level.FINE))
      log.fine("There is no underlying url stream connection to close.");
  }

  public UrlConnection urlVideoStreamConnection;

  public static Logger log = Logger.getLogger("videoDriver.httpVideoStream");
}
