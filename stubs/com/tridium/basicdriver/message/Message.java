// Stand-in for the basic driver framework's outgoing message (com.tridium.basicdriver.message):
// a driver message writes its own bytes and turns the bytes that answer it into a response.
package com.tridium.basicdriver.message;

import java.io.OutputStream;

public abstract class Message
{
  /** Writes the message's bytes to the line. */
  public abstract void write(OutputStream out);

  /** The response made from the received message that answered this one. */
  public abstract Message toResponse(ReceivedMessage resp);

  public boolean getResponseExpected() { return responseExpected; }

  public void setResponseExpected(boolean v) { responseExpected = v; }

  public String toDebugString() { return toString(); }

  private boolean responseExpected = true;
}
