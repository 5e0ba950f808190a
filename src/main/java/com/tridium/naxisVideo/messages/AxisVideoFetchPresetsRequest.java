/*
 * Builds an HTTP GET asking the camera's PTZ CGI for its preset positions. getUri joins the fixed
 * CGI path with the fixed query, and the stored camera is not used in the URL.
 */
package com.tridium.naxisVideo.messages;

import com.tridium.naxisVideo.BAxisVideoCamera;
import com.tridium.ndriver.comm.http.NHttpRequest;
import com.tridium.ndriver.datatypes.BIpAddress;

import javax.baja.util.Lexicon;

public class AxisVideoFetchPresetsRequest extends NHttpRequest
{
  public AxisVideoFetchPresetsRequest(BIpAddress ipaddress, BAxisVideoCamera camera)
  {
    super(ipaddress);
    this.camera = camera;
  }

  public String getMethod()
  {
    return "GET";
  }

  public String getUri()
  {
    // Always produces "/axis-cgi/com/ptz.cgi?presetposcam" with "query=" before the last word,
    // that is "/axis-cgi/com/ptz.cgi?query=presetposcam".
    StringBuffer urlBuf = this.initUrlRequest();
    urlBuf.append(this.getPresetsUrlParams());
    return urlBuf.toString();
  }

  private StringBuffer initUrlRequest()
  {
    StringBuffer buf = new StringBuffer("");
    buf.append("/axis-cgi/com/ptz.cgi?");
    return buf;
  }

  private String getPresetsUrlParams()
  {
    return "query=presetposcam";
    
  }

  public static final Lexicon LEX = Lexicon.make(AxisVideoFetchPresetsRequest.class);
  BAxisVideoCamera camera;
}
