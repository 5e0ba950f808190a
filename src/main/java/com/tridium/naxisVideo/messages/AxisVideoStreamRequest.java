package com.tridium.naxisVideo.messages;

import com.tridium.naxisVideo.BAxisVideoCamera;
import com.tridium.naxisVideo.datatypes.BAxisVideoResolutionSettings;
import com.tridium.naxisVideo.identify.BAxisVideoCameraDeviceId;
import com.tridium.ndriver.comm.http.NHttpRequest;
import com.tridium.ndriver.datatypes.BIpAddress;
import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.enums.BVideoFrameRateEnum;
import com.tridium.videoDriver.enums.BVideoResolutionEnum;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;
import com.tridium.videoDriver.videoStream.IVideoStream;

import java.io.IOException;
import java.io.InputStream;

import javax.baja.net.UrlConnection;
import javax.baja.sys.BajaRuntimeException;

/***********************************************************************************
 * AxisVideoStreamRequest is an HTTP request used to get the video stream from the
 * camera.  The request it sends will normally produce an MJPEG response.
 *
 ***********************************************************************************
 */
public class AxisVideoStreamRequest
  extends NHttpRequest
{

/***********************************************************************************
 * Constructor is given the address and URL information necessary to make an HTTP
 * request of an Axis camera to send back a video stream.
 *
 * @param deviceAddr the address of the Axis-based device.
 * @param camera the model of Axis-based camera with which to communicate.
 * @param playbackParams the current settings for compression, frame rate, and
 *        resolution.
 ***********************************************************************************
 */
  public AxisVideoStreamRequest(final BIpAddress deviceAddr, final BAxisVideoCamera camera, 
                                final BPlaybackParams playbackParams)
  {
    super(deviceAddr);
    this.camera = camera;
    this.playbackParams = playbackParams;
  }



/***********************************************************************************
 * Return max time this network service should wait for a response from its managed
 * device.
 ***********************************************************************************
 */
  public int getResponseTimeOut()
  {
    return 30000;
  }



/***********************************************************************************
 * Return number of times we should retry an HTTP request before failing.
 ***********************************************************************************
 */
  public int getRetryCount()
  {
    return 0;
  }
  
  
  
////////////////////////////////////////////////////////////////////////////////////
// HTTP Delegate Interface
////////////////////////////////////////////////////////////////////////////////////

/***********************************************************************************
 * Get the method of the request.
 ***********************************************************************************
 */
  public String getMethod() 
  {
    return "GET";
  }



/***********************************************************************************
 * Allows a URI to be specified.
 ***********************************************************************************
 */
  public String getUri()
  {
    // Construct the base URL.
      StringBuffer urlBuf = initUrlRequest();

    // Add the resolution.
      BPlaybackParams playbackParams = getPlaybackParams();
      updateUrlToRequestResolution(urlBuf, playbackParams.getResolution(), camera.getResolutionSettings());

    // Add according to desired frame rate.
      updateUrlToRequestFrameRate(urlBuf, playbackParams.getFrameRate());
  
    // Return the URL.
      return urlBuf.toString();
  }
  
  
  private UrlConnection videoConnection;

/***********************************************************************************
 * Keeps the connection from which the video stream is read.
 ***********************************************************************************
 */
  public boolean processHttpStream(final UrlConnection mostRecentBajaUrlConnection)
  {
    // Keeps the connection open for the stream; returning false leaves the stream unread here, and
    // makeVideoStream reads it later.
    videoConnection = mostRecentBajaUrlConnection;
    return false;
  }
  
  
  
  private StringBuffer initUrlRequest()
  {
    BAxisVideoCameraDeviceId camId = (BAxisVideoCameraDeviceId)this.camera.getVideoDeviceId();
    // Unlike the PTZ requests, this URI is absolute: the scheme and host come from the camera's
    // device id.
    StringBuffer buf = new StringBuffer("http://");
  
    buf.append(camId.getUrlAddress());
    buf.append("/axis-cgi/mjpg/video.cgi?clock=0&date=0");//<--The 0's tell camera to omit information from video stream.
    
    return buf;
  }
  
  
  
////////////////////////////////////////////////////////////////////////////////////
// The following "updateUrl*" methods append data to the end of the specified URL
// string buffer.  They are all named according to convention "updateUrlTo*".
////////////////////////////////////////////////////////////////////////////////////
  
  // Append appropriate resolution specifier.
    private void updateUrlToRequestResolution(StringBuffer urlBuf, 
                                              final BVideoResolutionEnum resolution,
                                              final BAxisVideoResolutionSettings resolutionSetings)
    {
      // An empty resolution string for the chosen level adds no resolution parameter, so the
      // camera uses its own default.
      if (resolution == BVideoResolutionEnum.high)
      {
        String res = resolutionSetings.getHigh();
        if (res.length() != 0) urlBuf.append("&resolution=" + res);         
      }
      else if (resolution == BVideoResolutionEnum.medium)
      { 
        String res = resolutionSetings.getMedium();
        if (res.length() != 0) urlBuf.append("&resolution=" + res);         
      }
      else if (resolution == BVideoResolutionEnum.low)
      { 
        String res = resolutionSetings.getLow();
        if (res.length() != 0) urlBuf.append("&resolution=" + res);         
      }
      else
      {
        // Unrecognized resolution setting.
        System.out.println(">> Unrecognized Niagara AX video resolution: " + resolution);
      }
      
      // Append the compression level.
      urlBuf.append("&compression=" + getAxisVideoCompression());
    }
    
    // Return the integer representing compression that AxisVideo cameras want.
      private int getAxisVideoCompression()
      {
        // Maps compression to the camera's 0-100 scale: none 0, low 10, medium 30, high 80. Any
        // other value throws, which aborts building the URI.
        BVideoCompressionEnum desiredCompression = this.getPlaybackParams().getCompression();
        if (desiredCompression == BVideoCompressionEnum.none)
          return 0;
        else if (desiredCompression == BVideoCompressionEnum.low)
          return 10;
        else if (desiredCompression == BVideoCompressionEnum.medium)
          return 30;
        else if (desiredCompression == BVideoCompressionEnum.high)
          return 80;
        else throw new IllegalArgumentException("Requested compression unrecognized: " + desiredCompression);
      }
  
  
  // Append according to desired frame rate.
    private void updateUrlToRequestFrameRate(StringBuffer urlBuf, final BVideoFrameRateEnum frameRate)
    {
      // Frame rates are fixed at 30, 15 and 4 fps. An unrecognized value adds no fps parameter, so
      // the camera's default applies.
      if (frameRate == BVideoFrameRateEnum.high)
        urlBuf.append("&fps=30");
      else if (frameRate == BVideoFrameRateEnum.medium)
        urlBuf.append("&fps=15");
      else if (frameRate == BVideoFrameRateEnum.low)
        urlBuf.append("&fps=4");
      else // Unrecognized frame rate setting.
        System.out.println(">> Unrecognized Niagara AX frame rate: " + frameRate);
    }
    
    
    
    /**
     * The returned stream uses whatever connection processHttpStream stored last; before that,
     * videoConnection is null.
     */
    public IVideoStream makeVideoStream()
    {
      return new IVideoStream()
      {
        @Override
        public void closeVideoStream() throws IOException
        {
          // Closing the stream closes the shared connection, so any other stream made from this
          // request stops too.
          videoConnection.close();
        }
        
        @Override
        public InputStream getInputStream()
        { 
          try
          {
            return videoConnection.getInputStream();
          }
          catch (IOException ioe)
          {
            // The IVideoStream method cannot throw a checked IOException, so the error is wrapped
            // in a runtime exception.
            throw new BajaRuntimeException(ioe);
          }
        }
        
        public BPlaybackParams getPlaybackParams()
        {
          // This returns the field at call time, so a later setPlaybackParams is seen here as
          // well.
          return playbackParams;
        }
      };
    }
/***********************************************************************************
 * Returns the playback parameters actually used for this request.  This indicates
 * the type of video stream we are now retrieving.
 ***********************************************************************************
 */
  public BPlaybackParams getPlaybackParams()
  {
    return playbackParams;
  }
  
  public void setPlaybackParams(final BPlaybackParams playbackParams)
  {
    this.playbackParams = playbackParams;
  }
  
  
  public void setVideoDestination(final IVideoDestination videoDestination)
  {
    this.videoDestination = videoDestination;
  }
  
  public IVideoDestination getVideoDestination()
  {
    return videoDestination;
  }
  
  
  public BIVideoSource getVideoSource()
  {
    return videoSource;
  }
  
  
  public void setVideoSource(final BIVideoSource videoSource)
  {
    this.videoSource = videoSource;
  }





////////////////////////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////////////////////////

  BAxisVideoCamera camera;
  BPlaybackParams playbackParams;
  protected IVideoDestination videoDestination;
  protected BIVideoSource videoSource;

}
