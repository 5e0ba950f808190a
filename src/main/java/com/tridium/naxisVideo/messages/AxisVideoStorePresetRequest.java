package com.tridium.naxisVideo.messages;

import com.tridium.naxisVideo.BAxisVideoCamera;
import com.tridium.ndriver.comm.http.NHttpRequest;
import com.tridium.ndriver.datatypes.BIpAddress;
import com.tridium.util.EscUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.baja.sys.BDynamicEnum;
import javax.baja.util.Lexicon;

/***********************************************************************************
 * AxisVideoStorePresetRequest will ask an Axis Video (Axis-brand) camera to store
 *   its current position as a preset referenced by the short name
 *
 ***********************************************************************************
 */
public class AxisVideoStorePresetRequest
  extends NHttpRequest
{




/***********************************************************************************
 * Constructor is given the address and URL information necessary to make an HTTP
 * request of an Axis camera to store a preset position.
 *
 * @param deviceAddr the address of the Axis-based device.
 * @param camera the model of Axis-based camera with which to communicate.
 * @param presetPosition the preset position to store the camera's current position.
 ***********************************************************************************
 */
  public AxisVideoStorePresetRequest(final BIpAddress deviceAddr, final BAxisVideoCamera camera, final BDynamicEnum presetPosition)
  {
    super(deviceAddr);
    this.camera = camera;
    this.presetPosition = presetPosition;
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

    // Append the preset position to the URL.
      urlBuf.append(getMoveToPresetUrlParams());
  
    // Return the URL.
      return urlBuf.toString();
  }
  
  
  
  private StringBuffer initUrlRequest()
  {
    StringBuffer buf = new StringBuffer("");
  
    // Storing a preset uses ptzconfig.cgi, while moving to a preset uses ptz.cgi.
    buf.append("/axis-cgi/com/ptzconfig.cgi?");
    
    return buf;
  }
  
  
  
  private String getMoveToPresetUrlParams()
  {
  /*
    The CGI path:    /axis-cgi/com/ptzconfig.cgi
    The CGI command: setserverpresetname=preset_name
      
    A tilde is rejected in a preset name, and the encoded name is cut to
    at most 31 characters.
  */
  
  // Get the user's desired preset position name.
    String sPosition = EscUtil.slot.unescape(presetPosition.getTag());
  
  // Do basic encoding so string operation below produces expected results.
    try
    {
      // Encoding first means the tilde check and the 31-character cap both apply to the encoded
      // form, the same as in the move-to-preset request.
      sPosition = URLEncoder.encode(sPosition, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new UnsupportedOperationException(LEX.getText("UTF8EncodingNotSupported"));
    }
    
    // '~' is not escaped by URLEncoder, so a tilde in the name is refused here.
    if (sPosition.indexOf('~') >= 0)
      throw new IllegalArgumentException(LEX.getText("TildeNotAllowedInPresetName"));
    
    // The cut counts encoded characters and can fall inside a "%XX" escape.
    if (sPosition.length() > 31)
      sPosition = sPosition.substring(0, 31);
  
    // Both preset requests build the name the same way, so a name stored here is matched later
    // when moving to it.
    return "setserverpresetname=" + sPosition;
  }

////////////////////////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////////////////////////

  public static final Lexicon LEX = Lexicon.make(AxisVideoMoveToPresetRequest.class);

  BAxisVideoCamera camera;
  BDynamicEnum presetPosition;

}
