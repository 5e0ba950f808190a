/*
 * Opens an RTSP stream from an Axis camera and wraps it as a video stream. makeVideoStream stops
 * any connection left from an earlier call and builds a new RtspConnection from the camera's host,
 * ports and transport. It then authorizes, connects with the query from getParameterString and
 * starts play; any failure is logged at FINE and gives null instead of an exception.
 * getParameterString reads the video source rather than the constructor's camera, so
 * setVideoSource must be given a BAxisVideoCamera before the stream is made.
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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.rtsp.RtspConnection;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.LocalizableRuntimeException;

public class AxisRtspVideoStreamRequest
  extends NHttpRequest
{
  public AxisRtspVideoStreamRequest(BIpAddress ipaddress, BAxisVideoCamera camera,
                                    BPlaybackParams playbackParams)
  {
    super(ipaddress);
    this.camera = camera;
    this.playbackParams = playbackParams;
  }

  /**
   * 30 Sec response time for Video requests.
   */
  public int getResponseTimeOut()
  {
    return  30000;
  }

  // TODO: Should we recover from a failed response set this
  // retry count.
  public int getRetryCount()
  {
    return 0;
  }

  public String getMethod()
  {
     return "GET";
  }

  public String getUri()
  {
    // The RTSP target is not taken from here; makeVideoStream passes the query built by
    // getParameterString to connect instead.
    return "";
  }

  public IVideoStream makeVideoStream()
  {
    try
    {
      // Stopping and dropping the previous connection first keeps one connection per request, and
      // it also stops the connection an earlier returned stream reads from.
      if (videoConnection != null)
      {
        videoConnection.stop();
        videoConnection = null;
      }
      // A connection is built only when the host name is non-empty and both ports are non-zero;
      // otherwise videoConnection stays null and the check below throws.
      if(!"".equals(camera.getHostName()) && camera.getControlPort()!= 0 && camera.getDataPort()!=0)
      {
        videoConnection = new RtspConnection(camera.getHostName(),camera.getControlPort(),
        camera.getDataPort(),camera.getUseTcpTransport());
      }
      if(videoConnection==null)
      {
        // Thrown inside the try, so the handler below catches it and the caller only sees a null
        // result.
        throw new LocalizableRuntimeException("naxisVideo","Please fill all the credentials");
      }

      // The key is fetched on every call and set together with the RTSP user name before connect,
      // so the session opens with current credentials.
      String passKey = camera.getUpdatedRtspVideoKey();

      videoConnection.setAuthorization(camera.getRtspUsername(), passKey);


      videoConnection.connect(getParameterString());
      videoConnection.play();
    }
    catch(Exception e)
    {
      // A partly opened connection is stopped and cleared so the next call starts from null;
      // errors while stopping are only logged, so the original failure is the one reported.
      if (videoConnection != null)
      {
        try
        {
          videoConnection.stop();
        }
        catch(Exception se)
        {
          log.log(Level.FINE, "Exception stopping connection in makeVideoStream()", se);
        }
        videoConnection = null;
      }
      if(AxisRtspVideoStreamRequest.log.isLoggable(Level.FINE))
      {
        AxisRtspVideoStreamRequest.log.log(Level.FINE, "Exception in makeVideoStream()", e);
      }
      return null;
    }

    // Copied to a final local so the returned stream keeps using this connection even if a later
    // makeVideoStream call replaces or clears the field.
    final RtspConnection connection = videoConnection;
    return new IVideoStream()
    {
      public void closeVideoStream() throws IOException
      {
        try
        {
          // Stop failures are logged at INFO and swallowed, so closing does not throw despite the
          // declared IOException.
          connection.stop();
        }
        catch(Exception e)
        {
          log.log(Level.INFO, "Exception in closeVideoStream", e);
        }
      }

      public InputStream getInputStream()
      {
        try
        {
          // Reads the connection this stream was created with.
          return connection.getInputStream();
        }
        catch(IOException ioe)
        {
          log.log(Level.INFO, "Exception in getInputStream", ioe);
          // Wrapped in an unchecked exception because this method declares no checked exception.
          throw new BajaRuntimeException(ioe);
        }
      }

      public BPlaybackParams getPlaybackParams()
      {
        // Reads the field each time, so a later setPlaybackParams is seen by streams already made.
        return playbackParams;
      }
    };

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
    return videoDestination;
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
  	String parameterString = "";

    // If the video source is unset or not a BAxisVideoCamera this throws; inside makeVideoStream
    // that is caught and the result becomes null.
    BAxisVideoCamera videoCamera = (BAxisVideoCamera) getVideoSource();

    final String LOW_RES_DEFAULT = "320x240";
    final String MEDIUM_RES_DEFAULT = "640x480";
    final String HIGH_RES_DEFAULT = "704x480";
    final String MPEG4_CODEC = "mpeg4";
    final String H264_CODEC = "h264";
    final String MJPEG_CODEC = "jpeg";
    
    // Resolution
    String resolution = "resolution=";
    // Ordinals 0, 1 and 2 pick the camera's low, medium or high setting, each falling back to its
    // default when the setting is empty; any other ordinal uses the medium default.
    switch(videoCamera.getPreferredResolution().getOrdinal())
    {
      case 0:
      {
         String lowRes = videoCamera.getResolutionSettings().getLow();
         resolution += (lowRes.equals("")) ? LOW_RES_DEFAULT : lowRes;
         break;
      }
      case 1:
      {
         String mediumRes = videoCamera.getResolutionSettings().getMedium();
         resolution += (mediumRes.equals("")) ? MEDIUM_RES_DEFAULT : mediumRes;
         break;
      }
      case 2:
      {
         String highRes = videoCamera.getResolutionSettings().getHigh();
         resolution += (highRes.equals("")) ? HIGH_RES_DEFAULT : highRes;
         break;
      }
      default:
      {  
        resolution += MEDIUM_RES_DEFAULT;
        break;
      }
    }
    
    // Compression
    int compressionOrdinal = videoCamera.getPreferredCompression().getOrdinal();
    String compression = "compression=";
    // Ordinal 0 maps to 15 and any other ordinal to ordinal times 33, e.g. ordinal 2 gives
    // compression=66.
    if(compressionOrdinal==0)
    {
      compression += "15";
    }
    else
    {
      compression += (compressionOrdinal * 33);
    }
    
    // Max Frame rate
    int frameRateOrdinal = videoCamera.getPreferredFrameRate().getOrdinal();
    // Each ordinal step is 10 fps, e.g. ordinal 3 gives fps=30 and ordinal 0 gives fps=0.
    String frameRate = "fps=" + (frameRateOrdinal * 10);
    
    // Video Decoder
    String videoDecoder = "videocodec=";
    // Only ordinals 12 and 27 select mpeg4 and h264; every other ordinal requests jpeg.
    switch(videoCamera.getHighCompressionCodec().getOrdinal())
    {
        case 12:
        {
          videoDecoder += MPEG4_CODEC;
          break;
        }
        case 27:
        {
          videoDecoder += H264_CODEC;
          break;
        }
        //Falls into MJPEG_CODEC by default.
        default:
        {
        	videoDecoder += MJPEG_CODEC;
        	break;
        }
    }
    
    // Example: medium preference with an empty medium setting, compression ordinal 1, frame-rate
    // ordinal 2 and codec ordinal 0 give resolution=640x480&compression=33&fps=20&videocodec=jpeg.
    parameterString = resolution + "&" + compression + "&" + frameRate + "&" +
    									videoDecoder;
    
    return parameterString;
  }

  private static final Logger log = Logger.getLogger("naxisVideo.AxisRtspVideoStreamRequest");

  /**
   * Supplies host, ports, transport and credentials for the connection, but not the stream query.
   */
  BAxisVideoCamera camera;
  BPlaybackParams playbackParams;
  /**
   * Connection from the latest makeVideoStream call, or null after a failure or before the first
   * call.
   */
  private RtspConnection videoConnection;
  protected IVideoDestination videoDestination;
  protected BIVideoSource videoSource;

}
