package com.tridium.naxisVideo.messages;

import com.tridium.naxisVideo.BAxisVideoCamera;
import com.tridium.naxisVideo.datatypes.BHttpInspectDeviceId;
import com.tridium.naxisVideo.datatypes.BHttpInspectReadParams;
import com.tridium.ndriver.comm.http.NHttpRequest;
import com.tridium.ndriver.datatypes.BIpAddress;

/***********************************************************************************
 * AxisVideoReadParameterGroupReq is an HTTP request used to gather data from an 
 * Axis camera or video server. It gathers data about the parameters
 * defined by the supplied parameter string.
 *
 ***********************************************************************************
 */
public class AxisVideoReadParameterGroupReq
  extends NHttpRequest
{

/***********************************************************************************
 * Constructor is given the address and URL information necessary to make an HTTP
 * request of an Axis camera to read an input or parameter on the device.
 *
 * @param deviceAddr the address of the Axis-based device.
 * @param avCamera the model of Axis-based camera with which to communicate.
 * @param param is the url (not including address) of the Axis video unit
 *        which will yield the response of the desired status.
 ***********************************************************************************
 */
  public AxisVideoReadParameterGroupReq(final BIpAddress    deviceAddr,
                                        final BAxisVideoCamera avCamera, 
                                        final String param)
  {
     // With the defaults, the request reads as "/axis-cgi/admin/param.cgi?action=list&group="
     // followed by param.
     this(deviceAddr, avCamera, "list", param);
  }

/***********************************************************************************
 * Constructor is given the address and URL information necessary to make an HTTP
 * request of an Axis camera to read an input or parameter on the device.
 *
 * @param deviceAddr the ipaddress of the Axis-based device.
 * @param avCamera the model of Axis-based camera with which to communicate.
 * @param action the Axis VAPIX command action used with the parameter .cgi
 * @param param is the url (not including address) of the Axis video unit
 *        which will yield the response of the desired status.
 ***********************************************************************************
 */
  public AxisVideoReadParameterGroupReq(final BIpAddress    deviceAddr,
                                        final BAxisVideoCamera avCamera,
                                        final String action,
                                        final String param)
  {
    this(deviceAddr, avCamera, action, param, true);
  }



/***********************************************************************************
 * Constructor is given the address and URL information necessary to make an HTTP
 * request of an Axis camera to read an input or parameter on the device.
 *
 * @param deviceAddr the ipaddress of the Axis-based device.
 * @param avCamera the model of Axis-based camera with which to communicate.
 * @param action the Axis VAPIX command action used with the parameter .cgi
 * @param param is the url (not including address) of the Axis video unit
 *        which will yield the response of the desired status.
 * @param group whether param is passed as the "group=" argument.
 ***********************************************************************************
 */
 public AxisVideoReadParameterGroupReq(final BIpAddress    deviceAddr,
                                       final BAxisVideoCamera avCamera,
                                       final String action,
                                       final String param,
                                       final boolean group)
  {
    super(deviceAddr);
    camera = avCamera;

    // The action and param are added without encoding, so callers must pass strings that are
    // already valid URL text.
    String readUrl = "/axis-cgi/admin/param.cgi?action=" + action;
    if (group)
    {
      readUrl += "&group=";
    }
    else
    {
      // When group is false, param is added as raw query text, for example
      // "root.Image.I0.Resolution=640x480".
      readUrl += "&";
    }

    // The URL is stored in readParams and read back in getUri, so a later setUrl on readParams
    // changes what is sent.
    readUrl += param;

    readParams = new BHttpInspectReadParams();
    readParams.setUrl(readUrl);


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
    @SuppressWarnings("all")
    String readUrl = readParams.getUrl();
    // A blank URL or "-" is treated as no URI, and null is returned to the caller.
    if ((readUrl.trim().length() == 0) ||
        (readUrl.trim().equals("-"))
       )
       readUrl = null;

    // The last URI returned is also kept in urlAddress, which starts as an empty string until
    // getUri is called.
    urlAddress = readUrl;
    return urlAddress;
  }

  protected String urlAddress = "";

/***********************************************************************************
 * Get/Set the device description to which these read params are associated.
 ***********************************************************************************
 */
  public BHttpInspectDeviceId getDeviceId()
  {
    return deviceId;
  }

  public void setDeviceId(BHttpInspectDeviceId v)
  {
    deviceId = v;
  }

  /**
   * This field is not read anywhere in this class.
   */
  @SuppressWarnings("all")
  protected boolean firstPass = false;
  BHttpInspectDeviceId deviceId;
  BHttpInspectReadParams readParams;
  BAxisVideoCamera camera;
}
