package com.tridium.naxisVideo.messages;

import com.tridium.naxisVideo.BAxisVideoCamera;
import com.tridium.naxisVideo.datatypes.BAxisVideoPanTiltZoomSettings;
import com.tridium.naxisVideo.identify.BAxisVideoCameraDeviceId;
import com.tridium.ndriver.comm.http.NHttpRequest;
import com.tridium.ndriver.datatypes.BIpAddress;
import com.tridium.videoDriver.enums.BVideoPanTiltEnum;

/***********************************************************************************
 * AxisVideoPanTiltRequest is an HTTP request used to ask an Axis Video (Axis-brand)
 * camera to pan or tilt in a particular direction.
 *
 ***********************************************************************************
 */
public class AxisVideoPanTiltRequest
  extends NHttpRequest
{




/***********************************************************************************
 * Constructor is given the address and URL information necessary to make an HTTP
 * request of an Axis camera to do pan tilt actions.
 *
 * @param deviceAddr the address of the Axis-based device.
 * @param camera the model of Axis-based camera with which to communicate.
 * @param panTiltAction the desired combined pan-and-tilt direction and
 *        speed to perform.
 ***********************************************************************************
 */
public AxisVideoPanTiltRequest(final BIpAddress deviceAddr, final BAxisVideoCamera camera,
                               final BVideoPanTiltEnum panTiltAction)
{
  super(deviceAddr);
  this.camera = camera;
  this.panTiltAction = panTiltAction;
}

  
  
  
/***********************************************************************************
 * Return max time this network service should wait for a response from its managed
 * device.
 ***********************************************************************************
 */
  public int getResponseTimeOut()
  {
    // Thirty seconds; the request fails on the first timeout because the retry count is zero.
    return 30000;
  }



/***********************************************************************************
 * Return number of times we should retry an HTTP request before failing.
 ***********************************************************************************
 */
  public int getRetryCount()
  {
    // No retries, so a slow or lost move command is not repeated later and cannot arrive after a
    // newer command.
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

    // Append the appropriate pan/tilt action to the URL.
      urlBuf.append(getPanTiltUrlParams());
  
    // Return the URL.
      return urlBuf.toString();
  }
  
  
  
  private StringBuffer initUrlRequest()
  {
    // This device id is read but not used; the path stays relative to the device address.
    BAxisVideoCameraDeviceId camId = (BAxisVideoCameraDeviceId)this.camera.getVideoDeviceId();
    StringBuffer buf = new StringBuffer("");
  
    buf.append("/axis-cgi/com/ptz.cgi?");
    
    return buf;
  }
  
  
  
  // Builds the continuouspantiltmove=<pan>,<tilt> parameter.
  private String getPanTiltUrlParams()
  {
    // Determine how much we need to pan and tilt in this request.
      BAxisVideoPanTiltZoomSettings ptzSettings = this.camera.getPanTiltZoomSettings();
      // Both axes default to zero, so a single-axis action sends 0 for the other axis.
      int panDegrees = 0, tiltDegrees = 0;

      // Right pan and up tilt are positive, and left pan and down tilt are negated; with a slow
      // pan setting of 5, panLeftSlow sends "-5,0".
      if (this.panTiltAction == BVideoPanTiltEnum.panRightSlow)
      {
        panDegrees = ptzSettings.getPanDegreesSlow();
      }
      else if (this.panTiltAction == BVideoPanTiltEnum.panRightMedium)
      {
        panDegrees = ptzSettings.getPanDegreesMedium();
      }
      else if (this.panTiltAction == BVideoPanTiltEnum.panRightFast)
      {
        panDegrees = ptzSettings.getPanDegreesFast();
      }
      else if (this.panTiltAction == BVideoPanTiltEnum.panRightTiltDownSlow)
      {
        panDegrees  = ptzSettings.getPanDegreesSlow();
        // The tilt setting is negated for downward motion, so the settings are expected to hold
        // magnitudes; a negative setting would reverse the direction.
        tiltDegrees = - ptzSettings.getTiltDegreesSlow();
      }
      else if (this.panTiltAction == BVideoPanTiltEnum.panRightTiltDownMedium)
      {
        panDegrees  = ptzSettings.getPanDegreesMedium();
        tiltDegrees = - ptzSettings.getTiltDegreesMedium();
      }
      else if (this.panTiltAction == BVideoPanTiltEnum.panRightTiltDownFast)
      {
        panDegrees  = ptzSettings.getPanDegreesFast();
        tiltDegrees = - ptzSettings.getTiltDegreesFast();
      }

      else if (this.panTiltAction == BVideoPanTiltEnum.tiltDownSlow)
      {
        tiltDegrees = - ptzSettings.getTiltDegreesSlow();
      }
      else if (this.panTiltAction == BVideoPanTiltEnum.tiltDownMedium)
      {
        tiltDegrees = - ptzSettings.getTiltDegreesMedium();
      }
      else if (this.panTiltAction == BVideoPanTiltEnum.tiltDownFast)
      {
        tiltDegrees = - ptzSettings.getTiltDegreesFast();
      }

      else if (this.panTiltAction == BVideoPanTiltEnum.panLeftTiltDownSlow)
      {
        panDegrees  = - ptzSettings.getPanDegreesSlow();
        tiltDegrees = - ptzSettings.getTiltDegreesSlow();
      }
      else if (this.panTiltAction == BVideoPanTiltEnum.panLeftTiltDownMedium)
      {
        panDegrees  = - ptzSettings.getPanDegreesMedium();
        tiltDegrees = - ptzSettings.getTiltDegreesMedium();
      }
      else if (this.panTiltAction == BVideoPanTiltEnum.panLeftTiltDownFast)
      {
        panDegrees  = - ptzSettings.getPanDegreesFast();
        tiltDegrees = - ptzSettings.getTiltDegreesFast();
      }

      else if (this.panTiltAction == BVideoPanTiltEnum.panLeftSlow)
      {
        panDegrees = - ptzSettings.getPanDegreesSlow();
      }
      else if (this.panTiltAction == BVideoPanTiltEnum.panLeftMedium)
      {
        panDegrees = - ptzSettings.getPanDegreesMedium();
      }
      else if (this.panTiltAction == BVideoPanTiltEnum.panLeftFast)
      {
        panDegrees = - ptzSettings.getPanDegreesFast();
      }

      else if (this.panTiltAction == BVideoPanTiltEnum.panLeftTiltUpSlow)
      {
        panDegrees  = - ptzSettings.getPanDegreesSlow();
        tiltDegrees = ptzSettings.getTiltDegreesSlow();
      }
      else if (this.panTiltAction == BVideoPanTiltEnum.panLeftTiltUpMedium)
      {
        panDegrees  = - ptzSettings.getPanDegreesMedium();
        tiltDegrees = ptzSettings.getTiltDegreesMedium();
      }
      else if (this.panTiltAction == BVideoPanTiltEnum.panLeftTiltUpFast)
      {
        panDegrees  = - ptzSettings.getPanDegreesFast();
        tiltDegrees = ptzSettings.getTiltDegreesFast();
      }

      else if (this.panTiltAction == BVideoPanTiltEnum.tiltUpSlow)
      {
        tiltDegrees = ptzSettings.getTiltDegreesSlow();
      }
      else if (this.panTiltAction == BVideoPanTiltEnum.tiltUpMedium)
      {
        tiltDegrees = ptzSettings.getTiltDegreesMedium();
      }
      else if (this.panTiltAction == BVideoPanTiltEnum.tiltUpFast)
      {
        tiltDegrees = ptzSettings.getTiltDegreesFast();
      }

      else if (this.panTiltAction == BVideoPanTiltEnum.panRightTiltUpSlow)
      {
        panDegrees  = ptzSettings.getPanDegreesSlow();
        tiltDegrees = ptzSettings.getTiltDegreesSlow();
      }
      else if (this.panTiltAction == BVideoPanTiltEnum.panRightTiltUpMedium)
      {
        panDegrees  = ptzSettings.getPanDegreesMedium();
        tiltDegrees = ptzSettings.getTiltDegreesMedium();
      }
      else if (this.panTiltAction == BVideoPanTiltEnum.panRightTiltUpFast)
      {
        panDegrees  = ptzSettings.getPanDegreesFast();
        tiltDegrees = ptzSettings.getTiltDegreesFast();
      }

      else if (this.panTiltAction == BVideoPanTiltEnum.none)
      {
        // No movement requested; the command is still sent with zero values.
        panDegrees = 0;
        // This still sends "0,0", which the request uses to stop continuous movement.
        tiltDegrees = 0;
      }

      else
      {
        // Any enum value not listed above fails here, so a new direction must be added explicitly
        // rather than falling through to zero.
        throw new IllegalArgumentException("Unsupported panTiltAction: " + this.panTiltAction);
      }
      
    // Return the request parameter string.
      return "continuouspantiltmove=" + panDegrees + "," + tiltDegrees;
  } 
 
  
////////////////////////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////////////////////////

  BAxisVideoCamera camera;
  BVideoPanTiltEnum panTiltAction;

}
