// Stand-in for the basic driver framework's received message (com.tridium.basicdriver.message):
// one frame as the comm receiver read it off the line.
package com.tridium.basicdriver.message;

public abstract class ReceivedMessage
{
  public String toDebugString() { return toString(); }
}
