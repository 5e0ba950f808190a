/*
 * Opens an RTSP session to an Axis camera for motion-detection events and turns event text into
 * camera event-point updates. makeVideoStream stops any earlier connection and builds one from the
 * camera's host and ports. It authorizes and connects with the camera's event subscription list,
 * returning null on any failure. The returned stream reads the request's videoConnection field on
 * each call, so it follows whatever connection the request holds at that moment. processRtspStream
 * scans the text passed to it for active SimpleItem lines and reports motion started or stopped to
 * the camera.
 */
package com.tridium.naxisVideo.messages;

import com.tridium.naxisVideo.BAxisVideoCamera;
import com.tridium.ndriver.comm.http.NHttpRequest;
import com.tridium.ndriver.datatypes.BIpAddress;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;
import com.tridium.videoDriver.videoStream.IVideoStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.rtsp.RtspConnection;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.util.Lexicon;

/**
 * Used for subscription based request/reply.
 **/
public class AxisSubscribeVideoMotionDetectionRequest extends NHttpRequest
{
  public AxisSubscribeVideoMotionDetectionRequest(BIpAddress address,
      BAxisVideoCamera axisVideoCamera, BPlaybackParams playbackParams)
  {
    super(address);
    this.axisVideoCamera = axisVideoCamera;
    this.playbackParams = playbackParams;

  }

  public int getResponseTimeOut()
  {
    return 30000;
  }

  public int getRetryCount()
  {
    return 0;
  }

  @Override
  public String getMethod()
  {
    return "GET";
  }

  @Override
  public String getUri()
  {
    // The RTSP target is not taken from here; connect is given the camera's event list from
    // getParameterString instead.
    return "";
  }

  public IVideoStream makeVideoStream()
  {
    try
    {
      // Stopping the previous connection first keeps one connection open per request; streams
      // returned earlier then see the replacement, since they read the field.
      if (this.videoConnection != null)
      {
        this.videoConnection.stop();
        this.videoConnection = null;
      }
      // Needs a non-empty host and non-zero control and data ports; otherwise the null check below
      // throws with the lexicon's fillCredentials text.
      if (!"".equals(this.axisVideoCamera.getHostName()) && this.axisVideoCamera.getControlPort() != 0
          && this.axisVideoCamera.getDataPort() != 0)
      {
        this.videoConnection = new RtspConnection(this.axisVideoCamera.getHostName(),
            this.axisVideoCamera.getControlPort(), this.axisVideoCamera.getDataPort(),
            this.axisVideoCamera.getUseTcpTransport());
      }
      if (this.videoConnection == null)
      {
        // Caught by the handler below, so callers only get null.
        throw new LocalizableRuntimeException("naxisVideo",
            AxisSubscribeVideoMotionDetectionRequest.LEX.getText("fillCredentials"));
      }

      String passKey = this.axisVideoCamera.getUpdatedRtspVideoKey();

      this.videoConnection.setAuthorization(this.axisVideoCamera.getRtspUsername(), passKey);

      // The camera's subscription string is the connect parameter here, in place of a video query.
      this.videoConnection.connect(this.getParameterString());
      this.videoConnection.play();
    }
    catch (Exception e)
    {
      // Clears a partly opened connection so the field is null after any failure; stop errors are
      // only logged, so the first exception is the one reported.
      if (this.videoConnection != null)
      {
        try
        {
          this.videoConnection.stop();
        }
        catch (Exception se)
        {
          AxisSubscribeVideoMotionDetectionRequest.logger.log(Level.FINE,
              "Exception stopping connection in makeVideoStream()", se);
        }
        this.videoConnection = null;
      }
      if (AxisSubscribeVideoMotionDetectionRequest.logger.isLoggable(Level.FINE))
      {
        AxisSubscribeVideoMotionDetectionRequest.logger.log(Level.FINE,
            "Exception in makeVideoStream()", e);
      }
      return null;
    }

    return new IVideoStream()
    {
      @Override
      public void closeVideoStream() throws IOException
      {
        try
        {
          // Reads the field at close time, so it stops the current connection, which may not be
          // the one this stream was made with; a null field is skipped, and stop errors are logged
          // at SEVERE and swallowed.
          if (AxisSubscribeVideoMotionDetectionRequest.this.videoConnection != null)
          {
            AxisSubscribeVideoMotionDetectionRequest.this.videoConnection.stop();
          }
        }
        catch (Exception e)
        {
          AxisSubscribeVideoMotionDetectionRequest.logger.log(Level.SEVERE,
              "Exception raised on closeVideoStream().", e);
        }

      }

      @Override
      public InputStream getInputStream()
      {
        try
        {
          // Also reads the current field; an IOException is logged and rethrown unchecked because
          // this method declares no checked exception.
          return AxisSubscribeVideoMotionDetectionRequest.this.videoConnection.getInputStream();
        }
        catch (IOException ioe)
        {
          AxisSubscribeVideoMotionDetectionRequest.logger.log(Level.SEVERE,
              "Exception raised on getInputStream().", ioe);
          throw new BajaRuntimeException(ioe);
        }
      }

      public BPlaybackParams getPlaybackParams()
      {
        return AxisSubscribeVideoMotionDetectionRequest.this.playbackParams;
      }
    };
  }

  public void processRtspStream(String responseString)
  {
    try
    {
      // Splits on newline only, and a line must begin exactly with the tag, so indented SimpleItem
      // lines are not matched.
      StringTokenizer st = new StringTokenizer(responseString, "\n");

      while (st.hasMoreTokens())
      {
        String line = st.nextToken();

        if (line.startsWith("<tt:SimpleItem"))
        {
          // <tt:SimpleItem Name="active" Value="0"/>
          if (line.contains("Name=\"active\"") && line.contains("Value=\"0\""))
          {
            this.axisVideoCamera.updateEventPoint("AX Motion Stopped");
          }
          else if (line.contains("Name=\"active\"") && line.contains("Value=\"1\""))
          {
            this.axisVideoCamera.updateEventPoint("AX Motion Started");
          }
        }
      }
    }
    catch (Exception e)
    {
      // Errors are logged and not rethrown, so a malformed response does not reach the caller.
      AxisSubscribeVideoMotionDetectionRequest.logger.log(Level.SEVERE,
          "Exception raised while processing the response string from motion detection.", e);
    }
  }

  // Commands
  public void setPlaybackParams(BPlaybackParams playbackParams)
  {
    this.playbackParams = playbackParams;
  }

  // Properties
  public void setVideoDestination(IVideoDestination videoDestination)
  {
    this.videoDestination = videoDestination;
  }

  public IVideoDestination getVideoDestination()
  {
    return this.videoDestination;
  }

  public BIVideoSource getVideoSource()
  {
    return this.videoSource;
  }

  public void setVideoSource(BIVideoSource videoSource)
  {
    this.videoSource = videoSource;
  }

  public String getParameterString()
  {
    // The camera's event list is passed unchanged as the connect parameter in makeVideoStream.
    return this.axisVideoCamera.getEventListToSubscribe();
  }

  /**
   * Set by the constructor; source of host, ports, transport, credentials and the event list.
   */
  private BAxisVideoCamera                               axisVideoCamera = null;
  private BPlaybackParams                                playbackParams = null;

  private static final Logger                            logger = Logger
                                                                    .getLogger("naxisVideo.AxisSubscribeVideoMotionDetectionRequest");

  // Rtsp connection to receive the response from the camera.
  private RtspConnection                                 videoConnection;

  protected IVideoDestination                            videoDestination;

  protected BIVideoSource                                videoSource;

  /**
   * Lexicon for this class, used for the missing-settings message in makeVideoStream.
   */
  public static final Lexicon LEX             = Lexicon
                                                  .make(AxisSubscribeVideoMotionDetectionRequest.class);
}
