// Stand-in for the framework's fox protocol (com.tridium.fox.session): a request to a named channel
// of the station on the other side, with its command.
package com.tridium.fox.session;

import com.tridium.fox.message.FoxMessage;

public class FoxRequest
  extends FoxMessage
{
  public FoxRequest(String channel, String command)
  {
    this.channel = channel;
    this.command = command;
  }

  public final String channel;
  public final String command;
}
