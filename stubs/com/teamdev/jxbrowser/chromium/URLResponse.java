// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): the answer to a request: headers and data.
package com.teamdev.jxbrowser.chromium;

public class URLResponse
{
  public HttpHeaders getHeaders() { return headers; }
  public byte[] getData() { return data; }
  public void setData(byte[] data) { this.data = data; }

  private final HttpHeaders headers = new HttpHeaders();
  private byte[] data = new byte[0];
}
