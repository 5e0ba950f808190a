package com.tridium.naxisVideo.messages;

import com.tridium.naxisVideo.BAxisVideoCamera;
import com.tridium.naxisVideo.datatypes.BAxisVideoPanTiltZoomSettings;
import com.tridium.ndriver.comm.http.NHttpRequest;
import com.tridium.ndriver.datatypes.BIpAddress;
import com.tridium.videoDriver.enums.BVideoZoomEnum;

/***********************************************************************************
 * AxisVideoZoomRequest is an HTTP request used to ask an Axis Video (Axis-brand)
 * camera to zoom in or out, or do some other zoom activity.
 *
 ***********************************************************************************
 */
public class AxisVideoZoomRequest
  extends NHttpRequest
{




/***********************************************************************************
 * Constructor is given the address and URL information necessary to make an HTTP
 * request of an Axis camera to do zoom actions.
 *
 * @param deviceAddr the address of the Axis-based device.
 * @param camera the model of Axis-based camera with which to communicate.
 * @param zoomAction the desired action of the zoom.
 ***********************************************************************************
 */
public AxisVideoZoomRequest(final BIpAddress deviceAddr, final BAxisVideoCamera camera,
                                    final BVideoZoomEnum zoomAction)
{
  super(deviceAddr);
  this.camera = camera;
  this.zoomAction = zoomAction;
}



/***********************************************************************************
 * Return max time this network service should wait for a response from its managed
 * device.
 ***********************************************************************************
 */
  public int getResponseTimeOut()
  {
    // Thirty seconds with no retries, so a zoom command is sent at most once.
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

    // Append the appropriate zoom action to the URL.
      urlBuf.append(getZoomUrlParams());
  
    // Return the URL.
      return urlBuf.toString();
  }
  
  
  
  private StringBuffer initUrlRequest()
  {
    StringBuffer buf = new StringBuffer("");
  
    buf.append("/axis-cgi/com/ptz.cgi?");
    
    return buf;
  }
  
  
  
  // Builds the continuouszoommove=<speed> parameter.
  private String getZoomUrlParams()
  {
    // Determine how much we need to zoom in this request.
      BAxisVideoPanTiltZoomSettings ptzSettings = this.camera.getPanTiltZoomSettings();
      // Positive values zoom in and negative values zoom out; with a fast setting of 8,
      // zoomOutFast sends "continuouszoommove=-8".
      int zoomIndex = 0;
      
      if (this.zoomAction == BVideoZoomEnum.none)
      {
        zoomIndex = 0;
      }
      else if (zoomAction == BVideoZoomEnum.reset)
      {
        // Reset sends 0, the same as none, so it stops continuous zoom rather than restoring a
        // zoom level.
        zoomIndex = 0;
      }
      else if (zoomAction == BVideoZoomEnum.zoomInFast)
      {
        zoomIndex = ptzSettings.getZoomIndexFast();
      }
      else if (zoomAction == BVideoZoomEnum.zoomInMedium)
      {
        zoomIndex = ptzSettings.getZoomIndexMedium();
      }
      else if (zoomAction == BVideoZoomEnum.zoomInSlow)
      {
        zoomIndex = ptzSettings.getZoomIndexSlow();
      }
      else if (zoomAction == BVideoZoomEnum.zoomOutFast)
      {
        // The zoom settings are negated for zoom-out, so they are expected to be magnitudes; a
        // negative setting would reverse the direction.
        zoomIndex = -ptzSettings.getZoomIndexFast();
      }
      else if (zoomAction == BVideoZoomEnum.zoomOutMedium)
      {
        zoomIndex = -ptzSettings.getZoomIndexMedium();
      }
      else if (zoomAction == BVideoZoomEnum.zoomOutSlow)
      {
        zoomIndex = -ptzSettings.getZoomIndexSlow();
      }
      else
      {
        // Any unlisted zoom value throws here instead of sending a zero move.
        throw new IllegalArgumentException("Unsupported zoomAction: " + zoomAction);
      }
      
    // Return the request parameter string.
      return "continuouszoommove=" + zoomIndex;
  } 
 
  
////////////////////////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////////////////////////

  BAxisVideoCamera camera;
  BVideoZoomEnum zoomAction;

}
