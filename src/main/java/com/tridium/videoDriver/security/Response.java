package com.tridium.videoDriver.security;

import java.util.List;
import java.util.Map;

/**
 * The answer to one HTTP request of BDigestAuthMD5Client: status code and message, the response
 * headers and, for a 200, the body. The code is -1 until a response sets it.
 */
public class Response
{
  public int getResponseCode() { return responseCode; }
  public void setResponseCode(int responseCode) { this.responseCode = responseCode; }

  public String getResponseMessage() { return responseMessage; }
  public void setResponseMessage(String responseMessage) { this.responseMessage = responseMessage; }

  public Map<String, List<String>> getHeaders() { return headers; }
  public void setHeaders(Map<String, List<String>> headers) { this.headers = headers; }

  public String getResponseBody() { return responseBody; }
  public void setResponseBody(String responseBody) { this.responseBody = responseBody; }

  private int responseCode = -1;
  private String responseMessage;
  private Map<String, List<String>> headers;
  private String responseBody;
}
