package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;

/**
 * UpdateRequestStateMessage is a message that causes Niagara Daemon to update
 * the state of a request.
 */
public class UpdateRequestStateMessage extends XmlResponseMessage
{
  public UpdateRequestStateMessage(String requestId, String state)
  {
    // Both values are URL-encoded after the fixed "requeststate?requestId=" prefix.
    path.append(HttpUtil.encodeUrl(requestId));
    path.append("&state=");
    path.append(HttpUtil.encodeUrl(state));
  }

  public String getMessageString() { return path.toString(); }
  public boolean isStateChangeMessage() { return true; }
  private StringBuffer path = new StringBuffer("requeststate?requestId=");
}
