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
 * AxisVideoMoveToPresetRequest is an HTTP request used to ask an Axis Video
 * (Axis-brand) camera to move to one of the named preset positions which it has
 * stored internally.
 *
 ***********************************************************************************/
public class AxisVideoMoveToPresetRequest
  extends NHttpRequest
{




/***********************************************************************************
 * Constructor is given the address and URL information necessary to make an HTTP
 * request of an Axis camera to move to a preset position.
 *
 * @param deviceAddr the address of the Axis-based device.
 * @param camera the model of Axis-based camera with which to communicate.
 * @param presetPosition the preset position to move to.
 ***********************************************************************************
 */
  public AxisVideoMoveToPresetRequest(final BIpAddress deviceAddr, final BAxisVideoCamera camera,
                                      final BDynamicEnum presetPosition)
  {
    // The camera is kept but not read when the URI is built; only the preset tag is used.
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
  
  
  
  /**
   * Returns a relative path with a trailing '?', so the parameter string can be appended directly.
   */
  private StringBuffer initUrlRequest()
  {
    StringBuffer buf = new StringBuffer("");
  
    buf.append("/axis-cgi/com/ptz.cgi?");
    
    return buf;
  }
  
  
  
  private String getMoveToPresetUrlParams()
  {
  /*
    The CGI path:    /axis-cgi/com/ptz.cgi
    The CGI command: gotoserverpresetname=preset_name
      
    A tilde is rejected in a preset name, and the encoded name is cut to
    at most 31 characters.
  */
  
  // Get the user's desired preset position name.
    String sPosition = EscUtil.slot.unescape(presetPosition.getTag());
  
  // Do basic encoding so string operation below produces expected results.
    try
    {
      // The tag is URL-encoded before the tilde check and the length cap, so both apply to the
      // encoded form; for example, a space becomes "+" and a multi-byte character grows to several
      // "%XX" triplets.
      sPosition = URLEncoder.encode(sPosition, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      // The charset name is fixed, so this branch should never be reached; it only turns the
      // checked exception into an unchecked one.
      throw new UnsupportedOperationException(LEX.getText("UTF8EncodingNotSupported"));
    }
    
    // URLEncoder leaves '~' unencoded, so a tilde in the tag survives encoding and reaches this
    // check; the request is refused rather than sent.
    if (sPosition.indexOf('~') >= 0)
      throw new IllegalArgumentException(LEX.getText("TildeNotAllowedInPresetName"));
    
    // The cap counts encoded characters, so a name with escapes keeps fewer than 31 of its
    // original characters, and the cut can split a "%XX" escape.
    if (sPosition.length() > 31)
      sPosition = sPosition.substring(0, 31);
  
    // The same name rules apply in AxisVideoStorePresetRequest, so a name stored there is built
    // the same way here.
    return "gotoserverpresetname=" + sPosition;
  }
  
  
  


////////////////////////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////////////////////////

  public static final Lexicon LEX = Lexicon.make(AxisVideoMoveToPresetRequest.class);

  BAxisVideoCamera camera;
  BDynamicEnum presetPosition;

}
