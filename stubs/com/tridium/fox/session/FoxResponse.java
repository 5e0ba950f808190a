// Stand-in for the framework's fox protocol (com.tridium.fox.session): the answer to a request.
package com.tridium.fox.session;

import com.tridium.fox.message.FoxMessage;

public class FoxResponse
  extends FoxMessage
{
  public FoxResponse(FoxRequest request) { this.request = request; }

  public final FoxRequest request;
}
