// Stand-in for the developer driver framework's error response (com.tridium.ddf.comm.rsp): a frame
// that answers a request with an error, or a frame that could not be read.
package com.tridium.ddf.comm.rsp;

public class DdfResponseException extends Exception
{
  public DdfResponseException() { super(); }
  public DdfResponseException(String message) { super(message); }
  public DdfResponseException(Exception cause) { super(cause); }
}
