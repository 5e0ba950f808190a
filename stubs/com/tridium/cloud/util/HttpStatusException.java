// Stand-in for the cloud connector module's HTTP helpers (com.tridium.cloud.util): a cloud request
// that the server answered with an error status.
package com.tridium.cloud.util;

public class HttpStatusException
  extends Exception
{
  public HttpStatusException(int statusCode, String message)
  {
    super("HTTP " + statusCode + (message == null || message.isEmpty() ? "" : ": " + message));
    this.statusCode = statusCode;
  }

  public int getStatusCode() { return statusCode; }

  private final int statusCode;
}
