// Stand-in for the developer driver toolkit's HTTP messages (com.tridium.ndriver.comm.http): the
// open response body of a request whose answer goes on (such as an MJPEG stream).
package com.tridium.ndriver.comm.http;

import java.io.IOException;
import java.io.InputStream;

import javax.baja.net.UrlConnection;

public class NHttpStream
{
  NHttpStream(UrlConnection connection, int statusCode)
  {
    this.connection = connection;
    this.statusCode = statusCode;
  }

  public int getStatusCode() { return statusCode; }
  public InputStream getInputStream() throws IOException { return connection.getInputStream(); }
  public void close() { connection.close(); }

  private final UrlConnection connection;
  private final int statusCode;
}
