package com.tridium.naxisVideo.messages;

import java.nio.charset.StandardCharsets;

import com.tridium.ndriver.comm.http.NHttpRequest;
import com.tridium.ndriver.datatypes.BIpAddress;

/**
 * Asks the camera's event web service for the event instances (topics) it supports; the answer
 * lists them as XML (the video motion detection topics sit under
 * tnsaxis:CameraApplicationPlatform/VMD).
 **/
public class AxisGetSupportedEventInstancesRequest extends NHttpRequest
{
  public AxisGetSupportedEventInstancesRequest(BIpAddress address)
  {
    super(address);
  }

  @Override
  public String getMethod()
  {
    return "POST";
  }

  @Override
  public String getUri()
  {
    return "/vapix/services";
  }

  /**
   * Puts the GetEventInstances SOAP request into the body.
   */
  public void setBody()
  {
    String body =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
      "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"" +
      " xmlns:aev=\"http://www.axis.com/vapix/ws/event1\">" +
      "<soap:Body><aev:GetEventInstances/></soap:Body>" +
      "</soap:Envelope>";
    setContent("application/soap+xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
  }
}
