// Stand-in for the developer driver toolkit's HTTP messages (com.tridium.ndriver.comm.http): one
// HTTP request to a device address. Drivers subclass it to give the method, uri and body; HttpComm
// sends it. processHttpStream decides whether HttpComm reads the response body (true) or leaves
// the connection open for the request to read as a stream (false).
package com.tridium.ndriver.comm.http;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.net.UrlConnection;
import javax.baja.security.BUsernameAndPassword;

import com.tridium.ndriver.datatypes.BIpAddress;

public class NHttpRequest
{
  public NHttpRequest(BIpAddress address)
  {
    this.address = address;
  }

  public NHttpRequest(BIpAddress address, String method, String uri)
  {
    this(address);
    this.method = method;
    this.uri = uri;
  }

  public BIpAddress getAddress() { return address; }

  public String getMethod() { return method; }

  /** The path and query; an absolute http url is sent to the request's address as its path. */
  public String getUri() { return uri; }

  public int getResponseTimeOut() { return responseTimeOut; }
  public void setResponseTimeOut(int millis) { responseTimeOut = millis; }

  public int getRetryCount() { return retryCount; }
  public void setRetryCount(int count) { retryCount = count; }

  public void addHeader(String name, String value) { headers.put(name, value); }
  public Map<String, String> getHeaders() { return headers; }

  /** Adds a Basic Authorization header for the user and password. */
  public void addBasicAuthorization(String username, String password)
  {
    String token = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    addHeader("Authorization", "Basic " + token);
  }

  /** The credentials to answer the device's authentication challenge with. */
  public void setUsernamePassword(BUsernameAndPassword credentials) { this.credentials = credentials; }
  public BUsernameAndPassword getUsernamePassword() { return credentials; }

  /** The body sent with the request and its content type; none by default. */
  public void setContent(String contentType, byte[] body)
  {
    this.contentType = contentType;
    this.body = body;
  }
  public byte[] getContent() { return body; }
  public String getContentType() { return contentType; }

  /** Called with the connection once the response's headers are read: true to have the body read. */
  public boolean processHttpStream(UrlConnection connection) { return true; }

  private final BIpAddress address;
  private String method = "GET";
  private String uri = "/";
  private int responseTimeOut = 10000;
  private int retryCount = 1;
  private final Map<String, String> headers = new LinkedHashMap<>();
  private BUsernameAndPassword credentials;
  private byte[] body;
  private String contentType;
}
