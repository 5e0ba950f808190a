// Stand-in for the developer driver toolkit's HTTP messages (com.tridium.ndriver.comm.http): the
// device's response to an NHttpRequest: status code, headers and body.
package com.tridium.ndriver.comm.http;

import java.util.Map;

public class NHttpResponse
{
  public NHttpResponse(int statusCode, Map<String, String> headers, byte[] data)
  {
    this.statusCode = statusCode;
    this.headers = headers;
    this.data = data;
  }

  public int getStatusCode() { return statusCode; }
  public String getHeader(String name) { return headers.get(name.toLowerCase()); }
  /** The body; null when the request kept the stream to read itself. */
  public byte[] getData() { return data; }

  private final int statusCode;
  private final Map<String, String> headers;
  private final byte[] data;
}
